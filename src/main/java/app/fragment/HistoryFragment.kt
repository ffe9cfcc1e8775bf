/*
 * Lists the files in the app's external Downloads/shortcut directory as a four-column grid of
 * FileAdapter cells, newest first. Each view gets its own main-thread coroutine scope. The
 * directory is read on the IO dispatcher and the result is set on the adapter back on the main
 * thread. Cancelling the scope in onDestroyView keeps a late result from reaching a destroyed
 * view.
 */
package app.fragment

import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braranor.shortcut.R
import utils.DensityUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryFragment: BaseFragment() {

    private var scope: CoroutineScope? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: FileAdapter

    override fun onDestroyView() {
        scope?.cancel("Fragment.onDestroyView")
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A fresh scope per view is needed because the previous one was cancelled when the old
        // view was destroyed.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        recyclerView = view.findViewById(R.id.recyclerView)
        val emptyView = view.findViewById<View>(R.id.emptyView)
        recyclerView.layoutManager = GridLayoutManager(activity!!, 4)
        adapter = FileAdapter()
        DensityUtils.bindEmptyView(adapter, recyclerView, emptyView)
        recyclerView.adapter = adapter
        loadHistory()
    }

    private fun loadHistory() {
        scope?.launch {
            val files = withContext(Dispatchers.IO) {
                loadHistoryFiles()
            }
            adapter.setFiles(files)
        }
    }

    private fun loadHistoryFiles(): List<File>? {
        // Returns null when the fragment is detached or external storage is unavailable, and
        // setFiles shows that as an empty list.
        val downloadsDir = activity?.getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS
        ) ?: return null
        val history = File(downloadsDir, "shortcut")
        if (!history.exists()) {
            history.mkdirs()
        }
        val historyFiles = history.listFiles() ?: return null
        return historyFiles.sortedWith(LastModifiedComparator)
    }

    // Newest files first
    private object LastModifiedComparator : Comparator<File> {
        override fun compare(o1: File, o2: File): Int {
            // The arguments are swapped: a file modified at 100 compared with one modified at 200
            // gives compareValues(200, 100) > 0, so the older file sorts after the newer one.
            return compareValues(o2.lastModified(), o1.lastModified())
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_history

}
