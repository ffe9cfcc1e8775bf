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
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun installPostsNotificationThatOpensPreviewUnlessNotificationsOff() {
        install("com.example.notes")
        val posted = notifications.allNotifications.single()
        assertEquals("ApkAdded", posted.channelId)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(PreviewActivity::class.java.name, tap.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals("com.example.notes", tap.getParcelableExtra<ApplicationInfo>("AppInfo")!!.packageName)

        notifications.setNotificationsEnabled(false)
        install("com.example.other")
        assertEquals(1, notifications.size())
    }
}
