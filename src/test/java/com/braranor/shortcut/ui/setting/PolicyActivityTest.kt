/*
 * Starts the policy screen, reads back the URL its WebView last loaded, and checks that the page
 * exists among the packaged assets and is HTML.
 */
package com.braranor.shortcut.ui.setting

import android.webkit.WebView
import com.braranor.shortcut.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyActivityTest {
    @Test
    fun loadsPackagedAgreement() {
        val policy = Robolectric.buildActivity(PolicyActivity::class.java).setup().get()
        val url = shadowOf(policy.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("file:///android_asset/user_agreement.html", url)
        // Cutting off the asset prefix leaves a path AssetManager can open, and a missing file
        // throws and fails the test.
        val page = policy.assets.open(url.substringAfter("android_asset/")).reader().readText()
        assertTrue(page.contains("<html", ignoreCase = true))
    }
}
