/*
 * Runs PreviewActivity's ad step with the activity opened as the launcher's shortcut picker, and
 * checks when the shortcut result appears. open installs Notes, starts the picker and sets a new
 * label so that submit has a change to make. created reports whether the activity finished with
 * RESULT_OK and that label. One test lets the real ad chain fail and times the fallback; the other
 * swaps in an AdLoader whose show outcome the test chooses. AdLoader and AdProvider counts are set
 * back to 4 after each test.
 */
package com.braranor.shortcut.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import ads.AdCallback
import ads.AdLoader
import ads.core.AdProvider
import com.braranor.shortcut.R
import com.braranor.shortcut.StartApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The ad step before the shortcut is made, run through PreviewActivity (unpaid, as on start). */
@RunWith(RobolectricTestRunner::class)
class PreviewAdStepTest {
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun resetRotation() {
        AdLoader.setCount(4)
        AdProvider.setCount(4)
    }

    /** The preview of an installed app, started as the launcher's shortcut picker, with a new name. */
    private fun open(): PreviewActivity {
        StartApp.installApp("Notes")
        val info = RuntimeEnvironment.getApplication().packageManager.getApplicationInfo("com.example.notes", 0)
        val a = Robolectric.buildActivity(PreviewActivity::class.java,
            Intent(Intent.ACTION_CREATE_SHORTCUT).putExtra("AppInfo", info)).setup().get()
        looper.idle()
        // The label is set directly, and that alone counts as a change for submit.
        a.tvAppName.text = "Renamed"
        return a
    }

    /**
     * Looked up from the decor view, so a null result means the progress overlay is gone.
     */
    private fun overlay(a: Activity) = a.window.decorView.findViewById<View>(R.id.tvProgress)

    private fun created(a: Activity) = a.isFinishing && shadowOf(a).resultCode == Activity.RESULT_OK &&
        shadowOf(a).resultIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) == "Renamed"

    @Test
    fun noAdLoads_shortcutStillCreatedOneSecondAfterTheChainFails() {
        val a = open()
        a.btnSubmit.performClick()
        assertNotNull(overlay(a))
        looper.idle() // AdMob, Audience Network and the mediation SDK all report no fill
        // At 900 ms after the chain fails, nothing has been created and the overlay remains. The
        // next 100 ms crosses one second, and then the shortcut is made and the overlay removed.
        looper.idleFor(Duration.ofMillis(900))
        assertFalse(created(a))
        assertNotNull(overlay(a))
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(created(a))
        assertNull(overlay(a))
    }

    @Test
    fun rewardCreatesAtOnce_closeWithoutRewardFails() {
        val a = open()
        // A var, so the same loader can close without a reward on the first submit and reward on
        // the second.
        var outcome: (AdCallback) -> Unit = { it.onAdClosed() }
        a.adLoader = object : AdLoader {
            override fun initialize(context: Context) {}
            override fun show(activity: Activity, callback: AdCallback) = outcome(callback)
        }
        a.btnSubmit.performClick()
        // Closing without a reward shows the failure toast and keeps the preview open with no
        // overlay.
        assertEquals(a.getString(R.string.add_shortcut_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertNull(overlay(a))
        outcome = { it.onAdRewarded(null) } // AdMob reports its impression with no payload
        a.btnSubmit.performClick()
        // A reward creates the shortcut at once, without idling the looper.
        assertTrue(created(a))
        assertNull(overlay(a))
    }
}
