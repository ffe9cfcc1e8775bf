/*
 * Shows thumbnails for one category's pictures. On a tap, it logs the picture with the category
 * name and passes the picture's regular URL to the hosting PreviewActivity. The list is filled
 * only through replacePictures, which swaps the whole contents and redraws every row.
 */
package app.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.braranor.shortcut.R
import com.braranor.shortcut.api.UmePicture
import com.braranor.shortcut.ui.PreviewActivity
import util.Analytics

class PictureAdapter(val category: String) : RecyclerView.Adapter<PictureAdapter.PictureViewHolder>() {

	private val pictures = ArrayList<UmePicture>()

	override fun getItemCount(): Int {
		return pictures.size
	}

	override fun onBindViewHolder(holder: PictureViewHolder, position: Int) {
		val picture = pictures[position]
		holder.bind(picture)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PictureViewHolder {
		val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_picture, parent, false)
		return PictureViewHolder(itemView)
	}

	/**
	 * Clears before adding, so the array replaces the contents rather than appending; an empty
	 * array leaves the list empty.
	 */
	fun replacePictures(newPictures: Array<UmePicture>) {
		pictures.clear()
		pictures.addAll(newPictures)
		notifyDataSetChanged()
	}

	inner class PictureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

		private val image: ImageView

		lateinit var mData: UmePicture

		init {
			image = itemView.findViewById(R.id.imgPicture)
			itemView.setOnClickListener(this)
		}

		fun bind(data: UmePicture) {
			mData = data

			// The thumb URL is loaded into the cell with a loading placeholder; the regular URL is
			// used only on click.
			Glide.with(itemView.context).load(mData.thumb).placeholder(R.drawable.loading).into(image)
		}

		override fun onClick(v: View) {
			val ctx = v.context
			if (ctx is PreviewActivity) {
				val params = HashMap<String, String>()
				params["url"] = mData.regular
				params["category"] = category
				Analytics.logEvent("NewIconPicture", params)

				ctx.onPictureUrlSelected(mData.regular)
			}
		}

	}

}
