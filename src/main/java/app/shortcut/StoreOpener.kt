package app.shortcut

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.lang.ref.WeakReference

/**
 * Opens this app's store page: the store app when one takes it, else the store's web page.
 * While an activity is attached, the page opens from it.
 */
object StoreOpener {
    private var attached: WeakReference<Activity>? = null

    fun attach(activity: Activity) {
        attached = WeakReference(activity)
    }

    fun detach() {
        attached = null
    }

    fun openStore(context: Context) {
        val starter = attached?.get() ?: context
        val pkg = context.packageName
        try {
            starter.startActivity(storeIntent(starter, "market://details?id=$pkg"))
        } catch (e: ActivityNotFoundException) {
            starter.startActivity(storeIntent(starter, "https://play.google.com/store/apps/details?id=$pkg"))
        }
    }

    private fun storeIntent(context: Context, uri: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
