/*
 * Wraps an ApplicationInfo and caches its install time, icon and label, each loaded through the
 * PackageManager passed on the first call and reused afterwards. Each of these three getters
 * returns a fallback instead of throwing when loading fails.
 */
package appinfo

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

class AppEntry(private val data: ApplicationInfo) {
    private var label: CharSequence? = null
    private var icon: Drawable? = null
    private var installTime: Long? = null

    fun getInfo(): ApplicationInfo {
        return data
    }

    fun getInstallTime(pm: PackageManager): Long {
        return try {
            if (installTime == null) {
                // If the lookup throws, the cache stays null, so the next call asks the
                // PackageManager again.
                installTime = pm.getPackageInfo(data.packageName, PackageManager.GET_META_DATA).firstInstallTime
            }
            installTime ?: 0
        } catch (e: Exception) {
            0
        }
    }

    fun getIcon(pm: PackageManager): Drawable {
        try {
            if (icon == null) {
                icon = data.loadIcon(pm)
                // Bounds of 192 by 192 pixels are set only once, when the icon is first cached.
                icon?.setBounds(0, 0, 192, 192)
            }
            return icon ?: pm.defaultActivityIcon.apply { setBounds(0, 0, 192, 192) }
        } catch (e: Exception) {
            e.printStackTrace()
            return pm.defaultActivityIcon
        }
    }

    fun getLabel(pm: PackageManager): CharSequence {
        return try {
            if (label == null) label = data.loadLabel(pm)
            label ?: data.processName
        } catch (e: Exception) {
            data.packageName
        }
    }
}
