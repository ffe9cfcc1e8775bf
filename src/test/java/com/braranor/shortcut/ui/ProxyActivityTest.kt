package com.braranor.shortcut.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import com.braranor.shortcut.R
import com.braranor.shortcut.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProxyActivityTest {
    private fun launch(uri: String) =
        shadowOf(Robolectric.buildActivity(ProxyActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get())

    @Test
    fun opensAppNamedByPathAndFailsOnEmptyPath() {
        StartApp.installApp("Mail")
        val started = launch("app://shortcut.example/com.example.mail").nextStartedActivity
        // The started component is the Main activity inside the package named by the path.
        assertEquals("com.example.mail.Main", started.component!!.className)
        assertNull(launch("app://shortcut.example/").nextStartedActivity)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.launcher_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun proxyWindowShowsNothingAndLeavesNoTrace() {
        val a = Robolectric.buildActivity(ProxyActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("app://shortcut.example/"))).setup().get()
        assertTrue(a.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent)).getBoolean(0, false))
        assertNull(a.supportActionBar)
        val info = a.packageManager.getActivityInfo(a.componentName, 0)
        // A later shortcut tap reaches onNewIntent; once the app is open, no proxy stays behind.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
        val flags = ActivityInfo.FLAG_NO_HISTORY or ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS
        // Masking with both flags checks that each one is set while ignoring any other flags.
        assertEquals(flags, info.flags and flags)
    }
}
