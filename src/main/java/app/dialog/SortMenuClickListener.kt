/*
 * Shows a drop-down popup of three sort choices and applies the tapped one to an ApkAdapter.
 * showSortMenu builds a new PopupWindow on each call and registers this object as the click
 * handler of all three entries. It keeps the popup so onClick can dismiss it before sorting and
 * reporting the chosen type to the optional SortListener.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.main.ApkAdapter

class SortMenuClickListener(private val apkAdapter: ApkAdapter, private var listener: SortListener?) : View.OnClickListener {

    private var popup: PopupWindow? = null

    @SuppressLint("InflateParams")
    fun showSortMenu(context: Context, anchor: View) {
        val popup = PopupWindow(context)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The content is inflated with a null parent because popup content has no parent, and the
        // InflateParams lint warning is suppressed for that.
        val view = LayoutInflater.from(context).inflate(R.layout.popwindow_sort, null, false)
        val defaultView: TextView = view.findViewById(R.id.sortDefault)
        defaultView.setOnClickListener(this)
        val timeView: TextView = view.findViewById(R.id.sortTime)
        timeView.setOnClickListener(this)
        val letterView: TextView = view.findViewById(R.id.sortLetter)
        letterView.setOnClickListener(this)
        popup.contentView = view
        popup.animationStyle = -1
        // With outside touches allowed and the popup focusable, a tap outside it or the back key
        // closes it.
        popup.isOutsideTouchable = true
        popup.isFocusable = true
        popup.showAsDropDown(anchor)
        this.popup = popup
    }

    override fun onClick(v: View) {
        popup?.dismiss()

        // Any id other than the letter or time entries, which here means the sortDefault entry,
        // falls back to default sorting.
        when (v.id) {
            R.id.sortLetter -> {
                apkAdapter.sort(v.context, ApkAdapter.SortType.BY_LETTER)
                listener?.onSortChanged(ApkAdapter.SortType.BY_LETTER)
            }
            R.id.sortTime -> {
                apkAdapter.sort(v.context, ApkAdapter.SortType.BY_DATE)
                listener?.onSortChanged(ApkAdapter.SortType.BY_DATE)
            }
            else -> {
                apkAdapter.sort(v.context, ApkAdapter.SortType.DEFAULT)
                listener?.onSortChanged(ApkAdapter.SortType.DEFAULT)
            }
        }
    }

    interface SortListener {
        fun onSortChanged(sortType: ApkAdapter.SortType)
    }
}
