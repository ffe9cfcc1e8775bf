/*
 * Lists the names from a string-array resource as mask choices in a RecyclerView and tracks one
 * selected index. Each row shows a shape icon chosen by its position and marks itself selected
 * when its position matches the stored index. A click stores the row's position, passes the
 * matching mask drawable to the ItemSelectListener and rebinds all rows. getSelectedName maps the
 * stored index back to its name.
 */
package app.mask

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.braranor.shortcut.R

class MaskAdapter(val context: Context, val listener: ItemSelectListener) : RecyclerView.Adapter<MaskAdapter.MaskHolder>() {

    private val masks = context.resources.getStringArray(R.array.masks)
    /**
     * NO_POSITION means nothing is selected, so getSelectedName returns "default".
     */
    private var selectedIndex = RecyclerView.NO_POSITION

    override fun onBindViewHolder(holder: MaskHolder, position: Int) {
        holder.bind(masks[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MaskHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_mask, parent, false)
        return MaskHolder(itemView)
    }

    override fun getItemCount(): Int = masks.size

    @DrawableRes
    private fun shapeResource(position: Int): Int {
        return when (position) {
            1 -> R.drawable.ic_circle
            2 -> R.drawable.ic_square
            3 -> R.drawable.ic_rectangle
            4 -> R.drawable.ic_squircle
            5 -> R.drawable.ic_teardrop
            else -> R.drawable.mask_default
        }
    }

    @DrawableRes
    private fun maskResource(position: Int): Int {
        return when (position) {
            1 -> R.drawable.mask_circle
            2 -> R.drawable.mask_square
            3 -> R.drawable.mask_rectangle
            4 -> R.drawable.mask_squircle
            5 -> R.drawable.mask_teardrop
            else -> R.drawable.mask_default
        }
    }

    fun loadMaskDrawable(position: Int): Drawable? {
        @DrawableRes val resId = maskResource(position)
        // mask_default acts as a sentinel here: position 0, or any position outside 1 to 5, yields
        // null instead of a drawable, so the listener receives null for that choice.
        return if (resId == R.drawable.mask_default) null else context.getDrawable(resId)
    }

    fun getSelectedName(): String {
        return if (selectedIndex > RecyclerView.NO_POSITION && selectedIndex < masks.size) {
            masks[selectedIndex]
        } else {
            "default"
        }
    }

    interface ItemSelectListener {
        fun onMaskSelected(drawable: Drawable?)
    }

    inner class MaskHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val nameView: TextView = itemView.findViewById(R.id.tvName)
        private val imageView: ImageView = itemView.findViewById(R.id.imgMask)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(name: String) {
            imageView.setImageResource(shapeResource(adapterPosition))
            nameView.text = name
            // Only the row whose current adapter position equals selectedIndex is drawn selected.
            itemView.isSelected = selectedIndex == adapterPosition
        }

        override fun onClick(v: View?) {
            // If the holder has no position (NO_POSITION), the selection clears and null is reported.
            selectedIndex = adapterPosition
            listener.onMaskSelected(loadMaskDrawable(selectedIndex))
            // Rebinding every row is what clears the highlight on the previously selected row.
            notifyDataSetChanged()
        }
    }
}
