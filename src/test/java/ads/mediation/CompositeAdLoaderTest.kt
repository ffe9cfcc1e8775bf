/*
 * Runs CompositeAdLoader against a Robolectric activity and checks what the caller hears and how
 * the two rotation counts move. A recording AdCallback turns each outcome into a string in heard,
 * so tests compare whole outcome lists. Private loaders are reached by reflection through part.
 * Work posted to the main looper runs only on idle(), so asserts before it see the chain
 * mid-flight.
 */
package ads.mediation

import android.app.Activity
import android.os.Looper
import ads.AdCallback
import ads.AdLoader
import ads.core.AdProvider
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
    /**
     * Each outcome appends one string; rewarded adds the payload's text, so a null payload reads
     * "rewarded null" and an empty one "rewarded ".
     */
    private val caller = object : AdCallback {
        override fun onAdLoaded() { heard += "loaded" }
        override fun onAdClosed() { heard += "closed" }
        override fun onAdRewarded(reward: Any?) { heard += "rewarded $reward" }
        override fun onAdError(e: Exception) { heard += "error ${e.message}" }
    }

    /** Other tests run the ad step too: the rotations start at 4 here and are left there. */
    @Before @After
    fun reset() {
        // AdLoader and AdProvider each have their own Rotation companion, so both counts are set.
        AdLoader.setCount(4)
        AdProvider.setCount(4)
        IronSourceAdLoader.reset()
    }

    /**
     * Reads a private field of the chain by name; a renamed field fails with NoSuchFieldException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> CompositeAdLoader.part(name: String) =
        CompositeAdLoader::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun eachLoaderFallsBackToTheNext_callerHearsTheLastError() {
        val chain = CompositeAdLoader().apply { initialize(activity) }
        chain.show(activity, caller)
        // AdMob had no ad and stepped its count; Audience Network is loading; the mediation SDK waits.
        assertEquals(3, AdProvider.count())
        assertEquals(4, AdLoader.count())
        assertNotNull(chain.part<FacebookInterstitialManager>("secondaryLoader").interstitialAd)
        assertTrue(heard.isEmpty())
        // After idle the secondary loader's ad is cleared and AdLoader's count steps from 4 to 3.
        looper.idle()
        assertNull(chain.part<FacebookInterstitialManager>("secondaryLoader").interstitialAd)
        assertEquals(3, AdLoader.count())
        assertEquals(1, heard.size)
        // The caller hears a single error, in its errCode form.
        assertTrue(heard[0], heard[0].startsWith("error {errCode:"))
    }

    @Test
    fun callerHearsOneOutcome() {
        val chain = CompositeAdLoader()
        // This interstitial reports an impression and then a dismissal inside show, with no
        // reward.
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
        // The dismissal arrives as a reward with a null payload, and no "closed" follows.
        assertEquals(listOf("loaded", "rewarded null"), heard)
    }

    @Test
    fun eachLoaderRotatesThreeInterstitialsThenOneRewarded() {
        val chain = CompositeAdLoader().apply { initialize(activity) }
        val admob = chain.part<RewardedAdManager>("primaryLoader")
        val steps = (1..4).map {
            chain.show(activity, caller)
            val admobAskedRewarded = admob.loading
            looper.idle()
            Triple(admobAskedRewarded, AdProvider.count(), AdLoader.count())
        }
        // Each ad step reaches both loaders once: AdMob's count and the mediation loader's step apart.
        assertEquals(listOf(Triple(false, 3, 3), Triple(false, 2, 2), Triple(false, 1, 1), Triple(true, 4, 4)), steps)
        // Counts go 4 to 3, 2 and 1; the fourth step asks for a rewarded ad and both counts are
        // back at 4, one outcome per step.
        assertEquals(4, heard.size)
    }

    @Test
    fun rewardedVideoRewardsOnceOnItsRewardNotOnAClick() {
        // The SDK listener reports to the static currentCallback, set here without any show.
        IronSourceAdLoader.currentCallback = caller
        val sdk = IronSourceAdLoader.Companion.RewardedVideoListener()
        // The click comes first and must not reward; the reward then brings an empty payload, and
        // the close still reaches the caller.
        sdk.onRewardedVideoClicked(null)
        sdk.onRewardedVideoRewarded(null)
        sdk.onRewardedVideoClosed()
        looper.idle()
        assertEquals(listOf("rewarded ", "closed"), heard)
    }
}
