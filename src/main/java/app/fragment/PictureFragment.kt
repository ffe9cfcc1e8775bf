/*
 * Shows picture categories as tabs over a pager of per-category pages. On view creation it takes
 * categories from CategoryCache. When none are cached, it fetches them on an IO thread and handles
 * the result on the main thread, caching and displaying them on success and showing a toast on
 * failure. Tabs and pager follow each other: a selected tab moves the pager, and a page change
 * moves and selects the tab. The pending subscription is kept so it can be disposed when the view
 * is destroyed.
 */
package app.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import app.shortcut.CategoryCache
import com.google.android.material.tabs.TabLayout
import com.braranor.shortcut.R
import com.braranor.shortcut.api.UmeCategory
import com.braranor.shortcut.api.ApiRepository
import utils.DensityUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PictureFragment : BaseFragment(), TabLayout.OnTabSelectedListener {

	private lateinit var subTabLayout: TabLayout
	private lateinit var subViewPager: ViewPager
	private var pendingLoad: Disposable? = null
	private var categories: Array<UmeCategory>? = null

	override val layoutId: Int get() {
		return R.layout.fragment_picture
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// Disposes a request still in flight, so none of the callbacks runs after the views are
		// gone.
		if (pendingLoad == null || !pendingLoad!!.isDisposed) {
			pendingLoad?.dispose()
		}
		pendingLoad = null
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		subTabLayout = view.findViewById(R.id.subTabLayout)
		subViewPager = view.findViewById(R.id.subViewPager)
		subTabLayout.addOnTabSelectedListener(this)

		loadCategories()
	}

	private fun loadCategories() {
		categories = CategoryCache.load()
		// An empty cached array counts as missing and triggers a network fetch.
		if (categories == null || categories!!.isEmpty()) {
			pendingLoad = ApiRepository.instance().categories()
			              .subscribeOn(Schedulers.io())
			              .observeOn(AndroidSchedulers.mainThread())
			              .subscribe(this::onCategoriesLoaded, this::onCategoriesError, this::onCategoriesComplete)
		}
		else {
			populateTabs()
		}
	}

	private fun onCategoriesLoaded(result: Array<UmeCategory>) {
		categories = result
		CategoryCache.save(result)
		populateTabs()
	}

	private fun onCategoriesError(e: Throwable) {
		e.printStackTrace()
		pendingLoad = null

		activity?.let {
			DensityUtils.runOnActivity(it) {
				Toast.makeText(requireContext(), R.string.load_pic_failed, Toast.LENGTH_SHORT).show()
			}
		}
	}

	private fun onCategoriesComplete() {
		pendingLoad = null
	}

	private fun populateTabs() {
		// Clears old tabs first so a second call does not duplicate them; with no categories it
		// stops here, leaving the tab bar empty.
		subTabLayout.removeAllTabs()

		if (categories.isNullOrEmpty()) return

		val categories = categories!!
		val adapter = CategoryPagerAdapter(childFragmentManager, categories)

		for (category in categories) {
			val tab = subTabLayout.newTab()
			val tabView = layoutInflater.inflate(R.layout.text_selectable, subTabLayout, false)
			val tvTitle = tabView.findViewById<TextView>(R.id.tvTitle)
			tvTitle.text = category.title

			tab.tag = category
			tab.customView = tabView

			// addTab selects the first tab added to an empty layout, which calls onTabSelected
			// before the pager has its adapter.
			subTabLayout.addTab(tab)
		}

		subViewPager.adapter = adapter
		subViewPager.offscreenPageLimit = 1
		subViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
				subTabLayout.setScrollPosition(position, positionOffset, true)
			}

			override fun onPageSelected(position: Int) {
				// Selects the swiped-to tab, so a tap on another tab is a selection, not a reselect.
				subTabLayout.getTabAt(position)?.select()
			}

			override fun onPageScrollStateChanged(state: Int) {
				// do nothing
			}
		})
	}

	override fun onTabSelected(tab: TabLayout.Tab) {
		subViewPager.currentItem = tab.position
	}

	override fun onTabUnselected(tab: TabLayout.Tab) {
		// not support
	}

	override fun onTabReselected(tab: TabLayout.Tab) {
		// not support
	}

}
