/*
 * Builds one picture page per category for a ViewPager, creating a fresh CategoryPicturesFragment
 * for each position and handing it that category through its arguments bundle.
 */
package app.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.braranor.shortcut.api.UmeCategory

class CategoryPagerAdapter(fm: FragmentManager, private val categories: Array<UmeCategory>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

	override fun getCount(): Int {
		return categories.size
	}

	override fun getItem(position: Int): Fragment {
		val fragment = CategoryPicturesFragment()

		val args = Bundle()
		// Stored under the key "PicCategory"; position indexes the array directly, so it must lie
		// within 0 until getCount().
		args.putParcelable("PicCategory", categories[position])
		fragment.arguments = args

		return fragment
	}

	override fun restoreState(parcelable: Parcelable?, classLoader: ClassLoader?) {
		// Any exception thrown while restoring is printed and swallowed.
		try {
			super.restoreState(parcelable, classLoader)
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun saveState(): Parcelable? {
		return null
	}

}
