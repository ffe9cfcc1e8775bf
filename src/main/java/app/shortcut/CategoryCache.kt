package app.shortcut

import android.content.pm.ApplicationInfo
import appinfo.AppEntry
import com.braranor.shortcut.api.UmeCategory
import com.braranor.shortcut.api.UmePicture

/**
 * Keeps the picture service's categories and each category's pictures for the life of the
 * process, so the next view skips the network; also turns an ApplicationInfo into an AppEntry.
 */
object CategoryCache {

    private var categories: Array<UmeCategory>? = null
    private val pictures = HashMap<UmeCategory, Array<UmePicture>>()

    fun getEntry(info: ApplicationInfo): AppEntry = AppEntry(info)

    fun load(): Array<UmeCategory>? = categories

    fun save(categories: Array<UmeCategory>) {
        this.categories = categories
    }

    operator fun get(category: UmeCategory): Array<UmePicture>? = pictures[category]

    fun put(category: UmeCategory, pictures: Array<UmePicture>) {
        this.pictures[category] = pictures
    }
}
