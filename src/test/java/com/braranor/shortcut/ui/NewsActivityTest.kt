/*
 * Checks that NewsActivity loads the KeyData extra into its WebView when it is an http or https
 * URL, in either letter case. For null, blank, file: and javascript: values it must finish without
 * loading anything.
 */
package com.braranor.shortcut.ui

import android.content.Intent
import android.webkit.WebView
import com.braranor.shortcut.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsActivityTest {
    private fun open(keyData: String?) = Robolectric.buildActivity(NewsActivity::class.java,
        Intent().putExtra("KeyData", keyData)).setup().get()

    @Test
    fun loadsWebKeyDataAndClosesOnAnythingElse() {
        for (url in listOf("https://news.example/a", "HTTP://news.example/b")) {
            val news = open(url)
            assertEquals(false, news.isFinishing)
            assertEquals(url, shadowOf(news.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        // Each rejected value must both finish the activity and leave lastLoadedUrl null.
        for (bad in listOf(null, " ", "file:///sdcard/x.html", "javascript:alert(1)")) {
            val news = open(bad)
            assertEquals(true, news.isFinishing)
            assertEquals(null, shadowOf(news.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
    }
}
