/*
 * Supplies the four top-level pages and their tab titles; getItem and getPageTitle use the same
 * position mapping, so each page stays paired with its title.
 */
package app.fragment

import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

internal class MainPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

	override fun getItem(position: Int): Fragment {
		// Position 0, and any value outside 1..3, falls to the else branch and yields
		// PictureFragment.
		return when (position) {
			1 -> ImageSourceFragment()
			2 -> InstalledFragment()
			3 -> HistoryFragment()
			else -> PictureFragment()
		}
	}

	override fun getCount(): Int {
		return 4
	}

	override fun getPageTitle(position: Int): CharSequence {
		return when (position) {
			1 -> "Gallery"
			2 -> "Installed"
			3 -> "History"
			else -> "Picture"
		}
	}

	override fun restoreState(parcelable: Parcelable?, classLoader: ClassLoader?) {
		try {
			// Failures while restoring are printed and ignored.
			super.restoreState(parcelable, classLoader)
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
	}

}
