/*
 * Chooses between an AdMob rewarded ad and a pool of three AdMob interstitial units, and its
 * companion also offers banner helpers. show checks AdProvider's shared counter: above 1 it
 * decrements the counter and tries the interstitials in order. Otherwise it resets the counter to
 * 4 and loads a rewarded ad, showing it once it arrives. A failed rewarded load, or a call made
 * while one is already loading, falls back to the interstitial pool with the same callback.
 * RewardedCallback reports a failed show and dismissal, then clears rewardedAd and the stored
 * callback.
 */
package ads.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.braranor.shortcut.R
import util.Analytics
import utils.DensityUtils
import ui.ViewUtils
import ads.AdCallback
import ads.core.AdProvider
import java.lang.ref.WeakReference

class RewardedAdManager : AdProvider {

    @Synchronized
    override fun initialize(context: Context) {
        if (initialized) return

        // 初始化 Google Mobile Ads SDK
        MobileAds.initialize(context)

        initialized = true
        // AdmobInterstitial.loadAd needs an Activity, so the three units are not preloaded for
        // other contexts; they then load on their first miss in tryShow.
        if (context is Activity) {
            interstitialFirst.loadAd(context)
            interstitialSecond.loadAd(context)
            interstitialThird.loadAd(context)
        }
    }

    var rewardedAd: RewardedAd? = null
    var interstitialFirst: AdmobInterstitial = AdmobInterstitial(getInterstitialIdFirst())
    var interstitialSecond: AdmobInterstitial = AdmobInterstitial(getInterstitialIdSecond())
    var interstitialThird: AdmobInterstitial = AdmobInterstitial(getInterstitialIdThird())
    var callback: AdCallback? = null
    var activityRef: WeakReference<Activity>? = null
    /**
     * True while a rewarded load is in flight; loadAndShow sets it and both load results clear it.
     */
    var loading = false


    override fun show(activity: Activity, callback: AdCallback) {
        // If count() returns what setCount last stored, then starting at 4 the calls go 4→3, 3→2
        // and 2→1 through the interstitials, and the fourth call sees 1, takes the rewarded path
        // and resets the counter to 4.
        if (AdProvider.count() > 1) {
            AdProvider.setCount(AdProvider.count() - 1)
            showAd(activity, callback)
        } else {
            loadAndShow(activity, callback)
            AdProvider.setCount(4)
        }
    }

    /**
     * Stops at the first unit that shows. Every unit that misses starts its own load, so even a
     * failed call refills the pool. onAdError fires only when all three miss.
     */
    fun showAd(context: Activity, callback: AdCallback) {
        if (interstitialFirst.tryShow(context, callback)) {
            return
        }
        if (interstitialSecond.tryShow(context, callback)) {
            return
        }
        if (interstitialThird.tryShow(context, callback)) {
            return
        }
        // A unit that does show takes over the callback for its own full-screen events; this
        // manager's callback field is left as it was.
        callback.onAdError(Exception("admob no ad unit found"))
    }

    fun loadAndShow(activity: Activity, callback: AdCallback) {
        if (loading) {
            // A second call during a rewarded load neither starts another load nor replaces the
            // stored callback; it goes straight to the interstitials.
            showAd(activity, callback)
            return
        } else {
            loading = true
        }

        this.activityRef = WeakReference(activity)
        this.callback = callback
        val loadCallback = object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e("AdLoader","onAdFailedToLoad ${adError.message}")
                loading = false
                rewardedAd = null
                // Falls back with the parameter callback, so the caller gets an interstitial or
                // onAdError instead of no answer.
                showAd(activity, callback)

            }
            override fun onAdLoaded(ad: RewardedAd) {
                Log.e("AdLoader","onAdLoaded")
                loading = false
                rewardedAd = ad
                // Qualified so it reaches the stored field rather than the loadAndShow parameter
                // of the same name.
                this@RewardedAdManager.callback?.onAdLoaded()
                // Set before show so that a failed show and dismissal are routed to
                // RewardedCallback.
                rewardedAd!!.fullScreenContentCallback = RewardedCallback()
                val currentActivity = activityRef!!.get()
                if (currentActivity != null) {
                    // The callback is cleared once the reward is delivered, so the later dismissal
                    // does not also call onAdClosed.
                    rewardedAd!!.show(currentActivity) { reward: RewardItem ->
                        this@RewardedAdManager.callback?.onAdRewarded(reward)
                        this@RewardedAdManager.callback = null
                    }
                } else {
                    // If the activity is gone, the ad stays in rewardedAd but is not shown, and
                    // the caller receives no further event.
                    this@RewardedAdManager.callback = null
                }
            }
        }
        // Allows 10 seconds, twice the 5000 ms used for interstitial loads.
        val adRequest = AdRequest.Builder().setHttpTimeoutMillis(10_000).build()
        getRewardedUnitId().let {
            RewardedAd.load(
                activity,
                it,
                adRequest,
                loadCallback
            )
        }
    }

    fun getInterstitialIdFirst(): String {
            return "YOUR_ADMOB_INTERSTITIAL_UNIT_ID_1"
    }

    fun getInterstitialIdSecond(): String {
       return "YOUR_ADMOB_INTERSTITIAL_UNIT_ID_2"
    }

    fun getInterstitialIdThird(): String {
       return "YOUR_ADMOB_INTERSTITIAL_UNIT_ID_3"
    }

    fun getRewardedUnitId(): String {
       return "YOUR_ADMOB_REWARDED_UNIT_ID"
    }

    inner class RewardedCallback : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            // Ad has been shown
            Log.e("AdLoader","onAdShowedFullScreenContent")
        }

        override fun onAdImpression() {
            // Called when an impression is recorded for an ad.
            Log.e("AdLoader","onAdImpression")
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Ad failed to display (show)
            Log.e("AdLoader","onAdFailedToShowFullScreenContent ${adError.message}")
            // Reports the failure once, then drops the callback so that no later event reaches it.
            callback?.onAdError(Exception(adError.message))
            callback = null
            rewardedAd = null
        }

        override fun onAdDismissedFullScreenContent() {
            Log.e("AdLoader","onAdDismissedFullScreenContent")
            callback?.onAdClosed()
            callback = null
            rewardedAd = null
        }
    }

    /**
     * The initialized flag lives here, so every RewardedAdManager instance shares it.
     */
    companion object BannerAds {
        private var initialized = false

        fun getBannerUnitId(size: AdSize = AdSize.SMART_BANNER): String {
            // Any size other than SMART_BANNER gets the second id.
            return if (size == AdSize.SMART_BANNER) {
                "YOUR_ADMOB_SMART_BANNER_UNIT_ID"
            } else {
                "YOUR_ADMOB_BANNER_UNIT_ID"
            }
        }

        fun showBanner(context: Context, container: FrameLayout, adUnitId: String, size: AdSize = AdSize.BANNER) {
            // Clearing the container first keeps a single AdView in it when showBanner is called
            // again.
            container.removeAllViews()
            val adView = AdView(context).apply {
                setAdSize(size)
                setAdUnitId(adUnitId)
                adListener = BannerListener(context, container, this)
            }
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity =
                    if (size == AdSize.SMART_BANNER) Gravity.BOTTOM else Gravity.CENTER
            }
            container.addView(adView, layoutParams)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }

        fun showSmartBanner(
            context: Context,
            container: FrameLayout,
            adUnitId: String
        ) {
           showBanner(context, container,adUnitId, AdSize.SMART_BANNER)

        }

        class BannerListener(
            private val context: Context,
            private val container: FrameLayout,
            private val adView: AdView
        ) : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
            }

            override fun onAdClosed() {
            }

            override fun onAdLoaded() {
                // A refreshed banner loads again: the earlier close button goes, so one stays.
                container.removeView(container.findViewWithTag(R.drawable.ic_close))
                val closeButton = ImageView(context).apply {
                    // The drawable id also serves as the tag that findViewWithTag uses to find
                    // this button on the next load.
                    tag = R.drawable.ic_close
                    setImageResource(R.drawable.ic_close)
                    setOnClickListener {
                        ViewUtils.removeViews(container)
                    }
                }
                // 20 dp is converted to pixels, while marginEnd takes the 14 below as raw pixels.
                val size = DensityUtils.dpToPx(20f)
                val layoutParams = FrameLayout.LayoutParams(size, size).apply {
                    gravity = Gravity.TOP or Gravity.END
                    marginEnd = 14
                }
                container.addView(closeButton, layoutParams)
                adView.postInvalidate()
                // Runs on every load, refreshes included, so one banner can log several events.
                Analytics.logEvent("ShowBanner")
            }
        }
    }
}
