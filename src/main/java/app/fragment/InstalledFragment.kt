/*
 * Sets up a four-column grid of installed app icons, spaced by GridSpacingDecoration(10). The grid
 * is backed by an InstalledAdapter that loads its own data, and the empty view is handed to
 * DensityUtils.bindEmptyView alongside the adapter and list.
 */
package app.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braranor.shortcut.R
import utils.DensityUtils

class InstalledFragment : BaseFragment() {

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
		val emptyView = view.findViewById<View>(R.id.emptyView)

		// activity!! throws if the fragment is not attached when its view is created.
		val lm = GridLayoutManager(activity!!, 4)
		recyclerView.layoutManager = lm
		recyclerView.addItemDecoration(GridSpacingDecoration(10))

		val adapter = InstalledAdapter(activity!!)
		recyclerView.adapter = adapter

		DensityUtils.bindEmptyView(adapter, recyclerView, emptyView)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override val layoutId: Int get() {
		return R.layout.fragment_installed
	}

}
