/*
 * Binds a list of image files to grid cells that load each file with Glide, showing a loading
 * placeholder meanwhile. setFiles replaces the whole list and redraws every row, and a click on a
 * cell hands its file to the hosting PreviewActivity.
 */
package app.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.PreviewActivity
import java.io.File

class FileAdapter : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

    public val files: MutableList<File> = mutableListOf()

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        holder.bind(files[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_intalled, parent, false)
        return FileViewHolder(root)
    }

    /**
     * A null list empties the adapter rather than keeping the old files.
     */
    fun setFiles(list: List<File>?) {
        files.clear()
        if (list != null) {
            files.addAll(list)
        }
        notifyDataSetChanged()
    }

    inner class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val imageView: ImageView
        private lateinit var file: File

        init {
            // The listener is attached once per holder and reads file at click time, so a recycled
            // holder reports whatever file was last bound to it.
            itemView.setOnClickListener(View.OnClickListener { v: View -> onItemClick(v) })
            imageView = itemView.findViewById(R.id.imgApp)
        }

        private fun onItemClick(v: View) {
            val context = v.context
            // Clicks in any other context are ignored.
            if (context is PreviewActivity) {
                context.onImageReady(file)
            }
        }

        fun bind(file: File) {
            this.file = file
            Glide.with(itemView.context)
                .load(file)
                .placeholder(R.drawable.loading)
                .into(imageView)
        }
    }
}
