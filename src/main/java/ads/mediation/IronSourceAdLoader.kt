/*
 * Shows IronSource interstitial and rewarded video ads through AdSdk, keeping the active caller
 * callback in companion state that every instance shares. show picks an ad type from the AdLoader
 * count, stores the callback in currentCallback and asks AdSdk to display the ad. The SDK then
 * calls the two listeners, which hand most events to App.post; the notify helpers forward them to
 * currentCallback and then reset it. SDK setup happens once, lazily, on the first initialize call
 * given an Activity, which also registers the listeners and starts loading an interstitial.
 */
package ads.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.braranor.shortcut.App
import com.braranor.shortcut.ui.ProxyActivity
import util.Analytics
import adsdk.AdSdk
import aderror.AdError
import adplacement.AdPlacement
import adlistener.InterstitialCallbacks
import adlistener.RewardedVideoCallbacks
import ads.AdCallback
import ads.AdLoader
import java.util.HashMap

class IronSourceAdLoader : AdLoader {

    companion object {
        /**
         * Shared by all instances, and set only once an Activity reaches initialize.
         */
        private var initialized = false

        /**
         * Holds the callback of the latest show; reset clears it after a close or error, so later
         * SDK events for that show are dropped.
         */
        var currentCallback: AdCallback? = null
        /**
         * Reward payload from the last rewarded or clicked event, or an empty string when the SDK
         * gave none.
         */
        var pendingResult: Any? = null

        private val rewardedListener = RewardedVideoListener()
        private val interstitialListener = InterstitialListener()

        class RewardedVideoListener : RewardedVideoCallbacks {
            override fun onRewardedVideoOpened() {}

            override fun onRewardedVideoShowFailed(error: AdError?) {
                setAdLoading(false)
                // A null error still builds the message, with both fields printed as null.
                val ex = Exception("{errCode:${error?.errorCode()},errMsg:${error?.errorMessage()}}")
                App.post { notifyRewardError(ex) }
            }

            override fun onRewardedVideoClosed() {
                Log.e("AdLoader", "onRewardedVideoAdClosed 激励")
                App.post { notifyRewardClosed() }
            }

            override fun onRewardedVideoAvailabilityChanged(arg: Boolean) {
                Log.e("AdLoader", "onRewardedVideoAvailabilityChanged $arg")
            }

            override fun onRewardedVideoRewarded(reward: AdPlacement?) {
                setAdLoading(true)
                pendingResult = reward ?: ""
                // The posted block reads pendingResult when it runs, not when it is posted.
                App.post { notifyRewardGranted() }
            }

            override fun onRewardedVideoClicked(reward: AdPlacement?) {
                setAdLoading(true)
                // A click only records the payload; nothing is reported to the caller.
                pendingResult = reward ?: ""
            }

            companion object {
                private fun notifyRewardGranted() {
                    currentCallback?.onAdRewarded(pendingResult)
                }

                private fun notifyRewardClosed() {
                    currentCallback?.onAdClosed()
                    reset()
                }

                private fun notifyRewardError(error: Exception) {
                    currentCallback?.onAdError(error)
                    reset()
                }
            }
        }

        class InterstitialListener : InterstitialCallbacks {
            override fun onInterstitialClicked() {}

            override fun onInterstitialReady() {
                Log.e("AdLoader", "ir onInterstitialAdReady")
                // Reported directly rather than through App.post, and only if a show has already
                // set a callback.
                currentCallback?.onAdLoaded()
            }

            override fun onInterstitialLoadFailed(error: AdError?) {
                val ex = Exception("{errCode:${error?.errorCode()},errMsg:${error?.errorMessage()}}")
                // Requests a new load at once, before the caller hears of the failure.
                AdSdk.loadInterstitial()
                App.post { notifyLoadError(ex) }
            }

            override fun onInterstitialClosed() {
                Log.e("AdLoader", "ir onInterstitialAdClosed")
                // The close is reported as a reward with an empty payload followed by a close, so
                // callers treat a finished interstitial like a rewarded one; the next interstitial
                // is then requested.
                App.post { notifyInterstitialClosed() }
                AdSdk.loadInterstitial()
            }

            override fun onInterstitialOpened() {
                Log.e("AdLoader", "ir onInterstitialAdOpened")
                currentCallback?.onAdLoaded()
            }

            override fun onInterstitialShowFailed(error: AdError?) {
                Log.e("AdLoader", "ir onInterstitialAdShowFailed")
                val ex = Exception("{errCode:${error?.errorCode()},errMsg:${error?.errorMessage()}}")
                App.post { notifyShowError(ex) }
            }

            override fun onInterstitialShowSucceeded() {
                Log.e("AdLoader", "ir onInterstitialAdShowSucceeded")
                // Each successful interstitial show is logged to Analytics as a ShowAds event.
                logAdShown("Interstitial-IronSrc")
            }

            companion object {
                private fun notifyInterstitialClosed() {
                    currentCallback?.onAdRewarded("")
                    currentCallback?.onAdClosed()
                    reset()
                }

                private fun notifyLoadError(error: Exception) {
                    currentCallback?.onAdError(error)
                    reset()
                }

                private fun notifyShowError(error: Exception) {
                    currentCallback?.onAdError(error)
                    reset()
                }
            }
        }

        fun setAdLoading(loading: Boolean) {
            // The loading state is not stored.
        }

        /**
         * Ends the current show, so any later SDK event finds no callback.
         */
        fun reset() {
            currentCallback = null
            setAdLoading(false)
            pendingResult = null
        }

        fun logAdShown(tag: String) {
            val m = HashMap<String, String>()
            m["type"] = tag
            Analytics.logEvent("ShowAds", m)
        }
    }

    @Synchronized
    override fun initialize(context: Context) {
        // Only the first call that passes an Activity sets up the SDK; other contexts return
        // without setting the flag, so a later show with its activity still initializes.
        if (initialized) return
        if (context !is Activity) return
        initialized = true
        val appCtx = context.applicationContext as Application
        AdSdk.init(
            context,
            "YOUR_IRONSOURCE_APP_KEY",
            AdSdk.AdUnit.INTERSTITIAL,
            AdSdk.AdUnit.REWARDED_VIDEO,
            AdSdk.AdUnit.BANNER
        )
        // Lets the SDK follow pause and resume of ProxyActivity.
        appCtx.registerActivityLifecycleCallbacks(ProxyActivityCallbacks())
        AdSdk.setRewardedVideoListener(rewardedListener)
        AdSdk.setInterstitialListener(interstitialListener)
        // Starts loading an interstitial ahead of the first show.
        AdSdk.loadInterstitial()
    }

    override fun show(activity: Activity, callback: AdCallback) {
        initialize(activity)
        // Interstitials are shown while the countdown is above one, then a rewarded video resets it.
        // Starting from 4: shows at counts 4, 3 and 2 are interstitials (leaving 3, 2, 1); at 1 a
        // rewarded video is shown and the count goes back to 4. That gives three interstitials,
        // then one rewarded.
        if (AdLoader.count() > 1) {
            AdLoader.setCount(AdLoader.count() - 1)
            showInterstitial(activity, callback)
        } else {
            showRewardedVideo(activity, callback)
            // Runs even when the rewarded show fails, since showRewardedVideo catches its own
            // exceptions.
            AdLoader.setCount(4)
        }
    }

    fun showInterstitial(activity: Activity, callback: AdCallback) {
        try {
            initialize(activity)
            // Set before showing so listener events from this show reach this callback; it
            // replaces any earlier show's callback.
            currentCallback = callback
            AdSdk.showInterstitial()
        } catch (e: Exception) {
            // Synchronous failures go straight to this callback, with a prefix that sets them
            // apart from SDK errors.
            callback.onAdError(Exception("Iron inter ${e.message}"))
        }
    }

    fun showRewardedVideo(activity: Activity, callback: AdCallback) {
        try {
            initialize(activity)
            currentCallback = callback
            if (AdSdk.isRewardedVideoAvailable()) {
                AdSdk.showRewardedVideo("AddShortcut")
            } else {
                // With no rewarded video available an interstitial is shown instead, and its
                // events still reach the same callback through InterstitialListener, where closing
                // counts as a reward.
                AdSdk.showInterstitial()
            }
        } catch (e: Exception) {
            callback.onAdError(Exception("Iron reward ${e.message}"))
        }
    }

    /**
     * Forwards only pause and resume, and only for ProxyActivity, to AdSdk; other lifecycle events
     * are ignored.
     */
    class ProxyActivityCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            if (activity is ProxyActivity) {
                AdSdk.onPause(activity)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            if (activity is ProxyActivity) {
                AdSdk.onResume(activity)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
