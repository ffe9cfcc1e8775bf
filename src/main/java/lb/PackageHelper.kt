package lb

import com.braranor.shortcut.App
import util.Prefs

object PackageHelper {
    /** True for a package that SuccessActivity marked as having got a custom shortcut. */
    fun isSelected(packageName: String): Boolean = Prefs.get(App.instance).getBoolean(packageName, false)
}
