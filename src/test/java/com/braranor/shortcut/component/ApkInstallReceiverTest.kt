/*
 * Checks that each package-added broadcast makes the app post a notification on the ApkAdded
 * channel whose tap opens PreviewActivity for that package, and that nothing is posted while
 * notifications are turned off. Each install goes through StartApp.installApp before the
 * broadcast, so the package is known when the receiver runs.
 */
package com.braranor.shortcut.component

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import com.braranor.shortcut.StartApp
import com.braranor.shortcut.ui.PreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkInstallReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun install(pkg: String) {
        StartApp.installApp("Notes", pkg)
        // The broadcast's data is a package: uri naming the new package.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        // Draining the main looper delivers the broadcast and runs the receiver.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachInstallPostsNotificationThatOpensItsOwnPreviewUnlessNotificationsOff() {
        install("com.example.notes")
        install("com.example.chess")
        // Each notification's AppInfo extra must name its own package, so the set below holds
        // both.
        val opened = notifications.allNotifications.map { posted ->
            assertEquals("ApkAdded", posted.channelId)
            posted.contentIntent.send() // a cancelled tap throws
            val tap = shadowOf(app).nextStartedActivity
            assertEquals(PreviewActivity::class.java.name, tap.component!!.className)
            @Suppress("DEPRECATION")
            tap.getParcelableExtra<ApplicationInfo>("AppInfo")!!.packageName
        }
        assertEquals(setOf("com.example.notes", "com.example.chess"), opened.toSet())

        notifications.setNotificationsEnabled(false)
        install("com.example.other")
        // Still two: the third install, with notifications off, posted nothing.
        assertEquals(2, notifications.size())
    }
}
