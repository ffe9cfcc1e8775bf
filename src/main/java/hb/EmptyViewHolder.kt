package hb

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braranor.shortcut.R

/** The single placeholder row of an empty list: "loading" until loaded, then "no app found". */
class EmptyViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {

    fun bind(loaded: Boolean) {
        textView.setText(if (loaded) R.string.empty_view_no_app else R.string.empty_view_loading)
    }

    companion object {
        fun create(parent: ViewGroup): EmptyViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_empty_view, parent, false)
            return EmptyViewHolder(view as TextView)
        }
    }
}
