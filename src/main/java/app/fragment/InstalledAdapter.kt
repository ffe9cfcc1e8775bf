/*
 * Shows installed apps' icons and reports a tap on one back to the hosting PreviewActivity as a
 * bitmap. The app list starts empty. Construction launches a coroutine that loads the apps on the
 * IO dispatcher and then, back on the main thread, swaps in the list and refreshes every row. Each
 * view holder keeps the entry it was last bound to, so its click handler can read it.
 */
package app.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import appinfo.AppEntry
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.PreviewActivity
import util.Analytics
import util.ShareHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.DensityUtils

class InstalledAdapter(context: Context) : RecyclerView.Adapter<InstalledAdapter.InstalledViewHolder>() {

	/**
	 * SupervisorJob with the Main dispatcher, so the code after withContext returns runs on the
	 * main thread, where the RecyclerView can be notified.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

	private var appList: List<AppEntry> = emptyList()

	private var loaded = false

	init {
		scope.launch {
			val list = withContext(Dispatchers.IO) {
				// query installed apps
				ShareHelper.loadApps(context)
			}

			appList = list
			notifyDataSetChanged()
			loaded = true
		}
	}

	override fun getItemCount(): Int {
		return appList.size
	}

	override fun onBindViewHolder(holder: InstalledViewHolder, position: Int) {
		val app = appList[position]
		holder.bind(app)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstalledViewHolder {
		val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_intalled, parent, false)
		return InstalledViewHolder(itemView)
	}

	inner class InstalledViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

		private val icon: ImageView

		lateinit var apk: AppEntry

		init {
			icon = itemView.findViewById(R.id.imgApp)
			itemView.setOnClickListener(this)
		}

		fun bind(entry: AppEntry) {
			apk = entry

			val ctx = itemView.context
			val pm = ctx.packageManager
			icon.setImageDrawable(entry.getIcon(pm))
		}

		override fun onClick(v: View) {
			val ctx = v.context
			if (ctx is PreviewActivity) {
				val drawable = apk.getIcon(v.context.packageManager)
				// Converts the icon to a 192 by 192 bitmap, then logs the package and label and
				// passes the bitmap on; clicks from any other context are ignored.
				val scaled = DensityUtils.drawableToBitmap(drawable, 192, 192)

				val params = HashMap<String, String>()
				params["package"] = apk.getInfo().packageName
				params["label"] = apk.getLabel(v.context.packageManager).toString()
				Analytics.logEvent("NewIconInstalled", params)

				ctx.onBitmapSelected(scaled)
			}
		}

	}

}
