/*
 * Tests AboutActivity's version line, its update check and its contact button. ShadowUpdateFactory
 * replaces AppUpdateManagerFactory.create, so the activity gets whatever FakeAppUpdateManager the
 * test has stored in fake. fake is lateinit and must be set before checkUpdate runs. With no
 * update available, a latest-version toast appears. With an immediate update available, the fake
 * shows the immediate flow and no toast appears.
 */
package com.braranor.shortcut.ui.setting

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.braranor.shortcut.R
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Hands AboutActivity the app-update library's own fake in place of the store's service. */
@Implements(AppUpdateManagerFactory::class)
class ShadowUpdateFactory {
    companion object {
        /**
         * Read on every create call, so a test can swap in a new fake between two checks.
         */
        lateinit var fake: FakeAppUpdateManager

        @JvmStatic @Implementation
        fun create(context: Context): AppUpdateManager = fake
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUpdateFactory::class])
class AboutActivityTest {
    private val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    @Test
    fun showsVersionAndChecksForUpdate() {
        val version = about.packageManager.getPackageInfo(about.packageName, 0).versionName
        assertEquals(version, about.findViewById<TextView>(R.id.tvVersion).text.toString())

        ShadowUpdateFactory.fake = FakeAppUpdateManager(about)
        about.checkUpdate(about.window.decorView)
        // Idling lets the update task's callbacks run on the main thread before the toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(about.getString(R.string.latest_version_tips), ShadowToast.getTextOfLatestToast())

        // Cleared so that the null check below cannot pick up the toast from the first check.
        ShadowToast.reset()
        ShadowUpdateFactory.fake = FakeAppUpdateManager(about).apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE) }
        about.checkUpdate(about.window.decorView)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowUpdateFactory.fake.isImmediateFlowVisible)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun contactDeveloperOpensMailOrTellsNoMailApp() {
        about.contactDeveloper(about.window.decorView)
        val mail = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)

        // With checkActivities(true), starting an intent that no activity resolves throws instead
        // of being recorded, and that drives the no-mail-app path.
        shadowOf(about.application).checkActivities(true)
        about.contactDeveloper(about.window.decorView)
        assertEquals(about.getString(R.string.failed_to_open_email), ShadowToast.getTextOfLatestToast())
    }
}
