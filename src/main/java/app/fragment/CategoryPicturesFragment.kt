/*
 * Shows a three-column grid of pictures for one UmeCategory received as the "PicCategory"
 * argument. On view creation it first reuses pictures the fragment already holds. Failing that, it
 * looks in CategoryCache, keyed by the category. Otherwise it requests the pictures by category
 * name from ApiRepository on an IO thread and handles the result on the main thread. Loaded
 * results are written back to CategoryCache and pushed into PictureAdapter, while loadDisposable
 * tracks the pending request so onDestroyView can dispose it and the completion and error
 * callbacks can clear it.
 */
package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braranor.shortcut.R
import com.braranor.shortcut.api.ApiRepository
import com.braranor.shortcut.api.UmeCategory
import com.braranor.shortcut.api.UmePicture
import app.shortcut.CategoryCache
import utils.DensityUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * 图片列表页面
 */
class CategoryPicturesFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var category: UmeCategory
    private lateinit var adapter: PictureAdapter
    /**
     * Held by the fragment rather than the view, so it survives onDestroyView and lets a recreated
     * view show the pictures without a new lookup.
     */
    private var pictures: Array<UmePicture>? = null
    private var loadDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val arguments = requireArguments()
        // requireArguments and the !! both throw if the fragment was created without a
        // "PicCategory" parcelable.
        category = arguments.getParcelable("PicCategory")!!
        return inflater.inflate(
            R.layout.recyclerview_with_emptyview,
            container, false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing keeps the load callbacks from reaching an adapter whose view is gone.
        if (loadDisposable?.isDisposed != true) {
            loadDisposable?.dispose()
        }
        loadDisposable = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("UserData", category)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // A saved category replaces the one just read from the arguments in onCreateView.
            category = savedInstanceState.getParcelable("UserData")!!
        }
        recyclerView = view.findViewById(R.id.recyclerView)
        val emptyView = view.findViewById<View>(R.id.emptyView)
        recyclerView.layoutManager = GridLayoutManager(requireActivity(), 3)
        adapter = PictureAdapter(category.name)
        DensityUtils.bindEmptyView(adapter, recyclerView, emptyView)
        recyclerView.adapter = adapter

        // 加载图片数据
        if (pictures != null && pictures!!.isNotEmpty()) {
            adapter.replacePictures(pictures!!)    // 已经加载过了，直接显示。
        } else {
            loadPictures(category.name)    // 否则需要加载图片数据。
        }
    }

    private fun loadPictures(category: String) {
        // The cache is keyed by the UmeCategory field, while the network request uses the name
        // passed in as a parameter that shadows that field.
        pictures = CategoryCache[this.category]
        if (pictures == null || pictures!!.isEmpty()) {
            loadDisposable = ApiRepository.instance().getPictures(category)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    onPicturesLoaded(response)
                }, { throwable ->
                    onLoadError(throwable)
                }, {
                    onLoadFinished()
                })
            return
        }

        // 已经加载过了，直接显示。
        adapter.replacePictures(pictures!!)
    }

    private fun onPicturesLoaded(response: Array<UmePicture>?) {
        pictures = response
        // A null response leaves pictures null, stores nothing in the cache and leaves the
        // adapter's current contents as they were.
        if (response != null) {
            CategoryCache.put(category, response)
            adapter.replacePictures(response)
        }
    }

    private fun onLoadError(throwable: Throwable) {
        loadDisposable = null
        activity?.run {
            DensityUtils.runOnActivity(this) {
                showToast(R.string.load_pic_failed)
            }
        }
    }

    private fun onLoadFinished() {
        loadDisposable = null
    }

    private fun showToast(resId: Int) {
        try {
            if (activity != null) {
                Toast.makeText(requireActivity(), resId, Toast.LENGTH_SHORT).show()
            }
        } catch (ignored: Exception) {
            // 不要 crash
        }
    }
}
