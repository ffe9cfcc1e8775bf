/*
 * Opens the app as a user would on a host with a few launcher apps installed and writes
 * MainActivity's first screen to a PNG. The companion's installApp is also used by other tests to
 * put a launchable package into Robolectric's package manager. The app list and output path come
 * from the start.apps and start.png system properties, with defaults.
 */
package com.braranor.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import org.robolectric.RuntimeEnvironment
import com.braranor.shortcut.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start as a user sees it (`mvn test -Pstart`, see README): a host with a few apps
 * installed, the launcher entry MainActivity opened, its first screen saved as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Comma-separated labels; each becomes package com.example.<label in lower case>.
        val labels = (System.getProperty("start.apps") ?: "Calculator,Camera,Clock,Notes,Weather").split(",")
        labels.forEach { installApp(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        // Twenty rounds of 100 ms looper time plus 50 ms of real sleep let asynchronous loading
        // finish before the screen is captured.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // absoluteFile makes the printed path usable from any directory and gives a bare file name
        // a non-null parentFile.
        val file = File(System.getProperty("start.png") ?: "target/start/main.png").absoluteFile
        file.parentFile.mkdirs()
        // Renders the whole decor view; native graphics mode is what gives it real pixels.
        file.outputStream().use { controller.get().window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity's first screen: $file")
    }

    companion object {
        /** Installs a package with a launcher activity in the host, as a user's device has them. */
        fun installApp(label: String, packageName: String = "com.example." + label.lowercase()) {
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            // The label is used both as the application name and as the non-localized label that
            // label lookups return.
            val app = ApplicationInfo().apply { this.packageName = packageName; name = label; nonLocalizedLabel = label; processName = packageName }
            val activity = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main"; applicationInfo = app; nonLocalizedLabel = label; exported = true }
            pm.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = app; firstInstallTime = System.currentTimeMillis() })
            val component = ComponentName(packageName, activity.name)
            pm.addActivityIfNotPresent(component)
            // Without the MAIN/LAUNCHER filter the package would not be returned by
            // launcher-intent queries.
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}
