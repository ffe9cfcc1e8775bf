package ads.mediation

import android.app.Activity
import android.os.Looper
import ads.AdCallback
import ads.AdLoader
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ad chain with the SDK stand-ins (no fill anywhere), its single outcome and the rotation. */
@RunWith(RobolectricTestRunner::class)
class CompositeAdLoaderTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val heard = mutableListOf<String>()
    private val caller = object : AdCallback {
        override fun onAdLoaded() { heard += "loaded" }
        override fun onAdClosed() { heard += "closed" }
        override fun onAdRewarded(reward: Any?) { heard += "rewarded $reward" }
        override fun onAdError(e: Exception) { heard += "error ${e.message}" }
    }

    /** Other tests run the ad step too: the rotation starts at 4 here and is left there. */
    @Before @After
    fun reset() {
        AdLoader.setCount(4)
        IronSourceAdLoader.reset()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> CompositeAdLoader.part(name: String) =
        CompositeAdLoader::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun eachLoaderFallsBackToTheNext_callerHearsTheLastError() {
        val chain = CompositeAdLoader().apply { initialize(activity) }
        chain.show(activity, caller)
        // AdMob had no ad and stepped the count; Audience Network is loading; the mediation SDK waits.
        assertEquals(3, AdLoader.count())
        assertNotNull(chain.part<FacebookInterstitialManager>("secondaryLoader").interstitialAd)
        assertTrue(heard.isEmpty())
        looper.idle()
        assertNull(chain.part<FacebookInterstitialManager>("secondaryLoader").interstitialAd)
        assertEquals(2, AdLoader.count())
        assertEquals(1, heard.size)
        assertTrue(heard[0], heard[0].startsWith("error {errCode:"))
    }

    @Test
    fun callerHearsOneOutcome() {
        val chain = CompositeAdLoader()
        chain.part<RewardedAdManager>("primaryLoader").interstitialFirst.interstitialAd = object : InterstitialAd() {
            private var cb: FullScreenContentCallback? = null
            override fun getFullScreenContentCallback() = cb
            override fun setFullScreenContentCallback(callback: FullScreenContentCallback) { cb = callback }
            override fun show(activity: Activity) {
                cb!!.onAdImpression()
                cb!!.onAdDismissedFullScreenContent()
            }
        }
        chain.show(activity, caller)
        looper.idle()
        assertEquals(listOf("loaded", "rewarded null"), heard)
    }

    @Test
    fun threeInterstitialsThenOneRewarded_countSharedByBothLoaders() {
        val admob = RewardedAdManager()
        val iron = IronSourceAdLoader()
        val counts = listOf(admob, iron, iron, admob, admob).map { it.show(activity, caller); AdLoader.count() }
        assertEquals(listOf(3, 2, 1, 4, 3), counts)
        // AdMob's interstitial misses answer at once; at count 1 it waits for a rewarded ad instead.
        assertEquals(2, heard.size)
    }
}
