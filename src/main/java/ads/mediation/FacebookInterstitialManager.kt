/*
 * Shows a Facebook Audience Network interstitial on demand. When no loaded, valid ad is held,
 * showOrLoad destroys any old ad, creates a new one and loads it with a listener that shows it as
 * soon as it loads; otherwise it shows the held ad at once. The FacebookAdListener inner class
 * reports load, display, error and dismissal to the AdCallback stored by the load path. On error
 * or dismissal it destroys and clears the ad, so the next call starts a fresh load. SDK
 * initialization is gated by the companion flag.
 */
package ads.mediation

import android.app.Activity
import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import ads.AdCallback
import ads.core.AdProvider
import java.util.EnumSet

class FacebookInterstitialManager : AdProvider {
    companion object {
        private var initialized = false
    }

    @Synchronized
    override fun initialize(context: Context) {
        if (initialized) return

        // 初始化 Facebook AudienceNetworkAds
        AudienceNetworkAds.initialize(context)
        initialized = true

    }

    var interstitialAd: InterstitialAd? = null
    var callback: AdCallback? = null
    override fun show(activity: Activity,callback: AdCallback) {
        showOrLoad(activity,callback)
    }

    fun showOrLoad(context: Activity,callback: AdCallback) {
        if (interstitialAd == null ||
            !interstitialAd!!.isAdLoaded ||
            interstitialAd!!.isAdInvalidated
        ) {
            // Only this load path stores the callback; the branch that shows at once keeps
            // whichever callback the last load stored.
            this.callback = callback
            interstitialAd?.destroy()
            interstitialAd = InterstitialAd(context, getPlacementId())

            // Set listeners for the Interstitial Ad
            val interstitialListener: InterstitialAdListener = FacebookAdListener(true)

            interstitialAd!!.loadAd(interstitialAd!!.buildLoadAdConfig()
                .withCacheFlags(EnumSet.of(CacheFlag.VIDEO, CacheFlag.ICON, CacheFlag.IMAGE))
                .withAdListener(interstitialListener)
                .build())
        } else {
            interstitialAd!!.show()
        }

    }

    fun getPlacementId(): String {
        return "YOUR_FACEBOOK_PLACEMENT_ID"
    }


    inner class FacebookAdListener(var autoShow: Boolean) : InterstitialAdListener {
        override fun onAdClicked(ad: Ad) {

        }

        override fun onLoggingImpression(ad: Ad) { }

        override fun onAdLoaded(ad: Ad) {
            if (autoShow) {
               callback?.onAdLoaded()
                IronSourceAdLoader.logAdShown("Interstitial-fb")
                interstitialAd?.show()
            }
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            val error = Exception("FB inter {errCode:${adError?.errorCode},errMsg:${adError?.errorMessage}}")
            callback?.onAdError(error)
            interstitialAd?.destroy()
            interstitialAd = null

        }

        override fun onInterstitialDismissed(ad: Ad) {
            callback?.onAdClosed()
            interstitialAd?.destroy()
            interstitialAd = null
        }

        override fun onInterstitialDisplayed(ad: Ad) {
            // The caller learns of the display through onAdRewarded, with an empty string as the
            // item.
            callback?.onAdRewarded("")
        }

    }

}
