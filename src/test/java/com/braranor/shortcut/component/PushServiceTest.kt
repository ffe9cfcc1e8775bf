/*
 * Drives PushService's message and token callbacks directly under Robolectric, then reads what the
 * shadow NotificationManager recorded or what landed in shared preferences. Each test builds
 * RemoteMessage bundles from key/value pairs. The image test serves a generated PNG from a local
 * HTTP server and polls the main looper, because the big-picture notification only appears after
 * the image has been fetched. NotificationHelper's singleton and Glide are reset before and after
 * every test so that neither carries state between tests.
 */
package com.braranor.shortcut.component

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.core.os.bundleOf
import app.shortcut.NotificationHelper
import com.bumptech.glide.Glide
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets a fresh service.
     */
    private val service = Robolectric.setupService(PushService::class.java)
    /**
     * A getter, so each read returns the notifications posted so far rather than a snapshot.
     */
    private val posted get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(bundleOf(*data)))

    @Before @After
    fun reset() {
        // Drops the shared helper instance so it does not carry over into the next test.
        NotificationHelper.instance = null
        Glide.tearDown()
    }

    @Test
    fun plainPushPostsNotificationAndEmptyOrSilentOnesNothing() {
        // None of these three posts anything: an empty bundle, a title alone, and a full
        // title/body message that also carries the af-uinstall-tracking key.
        push()
        push("title" to "Hi")
        push("af-uinstall-tracking" to "1", "title" to "Hi", "gcm.n.e" to "1", "gcm.n.body" to "Body")
        assertEquals(0, posted.size)
        push("title" to "Hi", "gcm.n.e" to "1", "gcm.n.body" to "Body")
        val extras = posted.single().extras
        assertEquals("Hi" to "Body", extras.getString(Notification.EXTRA_TITLE) to extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun subjectPushPostsBigPictureFromServedImage() {
        // Encodes a blank 8×6 RGB image as PNG bytes for the server to return.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/p.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        try {
            push("notifyType" to "subject", "largeIcon" to "http://localhost:${server.address.port}/p.png",
                "contentTitle" to "Sale", "bigContentTitle" to "Big sale")
            // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so
            // the image load's callback can post.
            for (i in 0 until 100) {
                if (posted.isNotEmpty()) break
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            val extras = posted.single().extras
            assertEquals(Notification.BigPictureStyle::class.java.name, extras.getString(Notification.EXTRA_TEMPLATE))
            assertEquals("Big sale", extras.getString(Notification.EXTRA_TITLE_BIG))
        } finally {
            // stop(0) closes the server at once, and the finally block frees the port even when an
            // assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun newTokenIsHandedToAttributionSdk() {
        service.onNewToken("token-1")
        assertEquals("token-1", service.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("afUninstallToken", null))
    }
}
