/*
 * Wraps one AdMob interstitial unit as a slot that is loaded once and shown once. loadAd starts a
 * single load with this object as the load callback. onAdLoaded or onAdFailedToLoad then fills or
 * clears the slot and ends the loading flag. tryShow either shows the held ad or starts a new
 * load, and a held ad counts only while isFresh holds, measured from its load time. The shared
 * fullScreenCallback passes show results to the AdCallback that tryShow stored, and after
 * dismissal it reloads through the activity kept weakly in activityRef.
 */
package ads.mediation

import android.app.Activity
import android.os.SystemClock
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import ads.AdCallback
import java.lang.ref.WeakReference

class AdmobInterstitial(unitId: String) : InterstitialAdLoadCallback() {
    var adUnitId = unitId
    var interstitialAd: InterstitialAd? = null
    @Volatile
    var loading = false
    var activityRef: WeakReference<Activity>? = null
    var callback: AdCallback? = null
    var lastLoadTime = 0L

    fun isFresh(): Boolean {
        // 50 * 60 * 1000 = 3,000,000 ms, so an ad loaded 49 minutes ago is fresh and one loaded 51
        // minutes ago is not.
        return SystemClock.elapsedRealtime() - lastLoadTime < 50 * 60 * 1000L
    }


     fun loadAd(context: Activity) {
        log("AdLoader","admob load ad")
        // Stops loads from overlapping; only onAdLoaded and onAdFailedToLoad clear this flag
        // again.
        if (loading) {
            return
        }
        loading = true
        val request = AdRequest.Builder().setHttpTimeoutMillis(5000).build()
        InterstitialAd.load(context, adUnitId, request, this)
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        log("AdLoader","admob 加载成功")
        loading = false
        this.interstitialAd = interstitialAd
        lastLoadTime = SystemClock.elapsedRealtime()
    }

     fun reloadAd() {
        activityRef?.get()?.let { loadAd(it) }
    }

    fun tryShow(context: Activity, callback: AdCallback?): Boolean {
        return if (interstitialAd != null && isFresh()) {
            log("Admob","Ad is ready")
            // Kept weakly so the later reloadAd can reach the activity without holding it alive.
            activityRef = WeakReference(context)
            this.callback = callback
            callback?.onAdLoaded()
            // Attached before show so that dismissal and a failed show reach this object's
            // callback.
            interstitialAd!!.fullScreenContentCallback = fullScreenCallback
            interstitialAd!!.show(context)
            true
        } else {
            log("Admob","No Ad ready")
            loadAd(context)
            false
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        log("AdLoader","admob 加载失败 ${loadAdError.message}")
        interstitialAd = null
        loading = false
    }

    val fullScreenCallback = object : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            callback?.onAdError(Exception(adError.message))
            callback = null
            interstitialAd = null
        }

        override fun onAdShowedFullScreenContent() {
            
        }

        override fun onAdImpression() {
            // The caller learns of an impression through onAdRewarded with a null item.
            callback?.onAdRewarded(null)
        }

        override fun onAdDismissedFullScreenContent() {
            callback?.onAdClosed()
            callback = null
            interstitialAd = null
            // Clearing the ad first lets the reload fill the slot again; reloadAd does nothing if
            // the activity has been collected.
            reloadAd()
            
        }

    }

    companion object {
        fun log(s: String, log: String) {
            
        }
    }

}
