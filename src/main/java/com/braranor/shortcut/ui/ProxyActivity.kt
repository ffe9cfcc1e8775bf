/*
 * Works as a launch proxy: a VIEW intent whose URI path names a package has that package's launch
 * intent started. handleLaunchIntent handles the first intent from onCreate and later intents from
 * onNewIntent, which also stores each one as the activity's current intent. The activity sets no
 * layout.
 */
package com.braranor.shortcut.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.braranor.shortcut.R
import java.net.URLDecoder
import util.Analytics

class ProxyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleLaunchIntent(intent)
    }

    @Suppress("SameParameterValue")
    fun handleLaunchIntent(intent: Intent): Boolean {
        if (intent.action == Intent.ACTION_VIEW) {
            return try {
                val uri = intent.data
                val path = uri?.path ?: ""
                // The path is URL-decoded, then every "/" is removed: "/org.sample.app" gives
                // "org.sample.app", and "/a/b" gives "ab". A missing URI or path becomes "" and
                // shows the failure toast.
                val packageName = URLDecoder.decode(path, "utf-8")
                val appName = packageName.replace("/", "", false)
                if (appName.isBlank()) {
                    Toast.makeText(applicationContext, R.string.launcher_failed, Toast.LENGTH_SHORT).show()
                } else {
                    val pm = packageManager
                    val launchIntent = pm.getLaunchIntentForPackage(appName)
                    // A package with no launcher activity starts nothing and shows no message, but
                    // the event is still logged.
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // NEW_TASK opens the target in its own task; clearing the package leaves
                        // the explicit component to choose the activity.
                        launchIntent.setPackage(null)
                        startActivity(launchIntent)
                    }
                    Analytics.logEvent("LauncherProxy")
                }
                true
            } catch (ex: Exception) {
                ex.printStackTrace()
                Toast.makeText(applicationContext, R.string.launcher_failed, Toast.LENGTH_SHORT).show()
                false
            }
        }
        return false
    }

    override fun onResume() {
        // An exception thrown by super.onResume is printed instead of being allowed to crash the
        // activity.
        try {
            super.onResume()
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored; otherwise it becomes the current intent, so that getIntent
        // returns the newest one.
        if (intent != null) {
            setIntent(intent)
            handleLaunchIntent(intent)
        }
    }
}
