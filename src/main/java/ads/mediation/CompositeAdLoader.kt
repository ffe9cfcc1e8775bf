/*
 * Shows an ad from three loaders in turn, moving on only when one reports an error: the rewarded
 * manager, then the Facebook interstitial manager, then the IronSource loader. Loaded, closed and
 * rewarded events pass straight through DelegatingCallback to the caller's wrapped callback. Each
 * fallback callback overrides only onAdError, which starts the next stage on the same activity.
 */
package ads.mediation

import android.app.Activity
import android.content.Context
import ads.AdCallback
import ads.AdCallbackWrapper
import ads.AdLoader

class CompositeAdLoader : AdLoader {
    private val primaryLoader = RewardedAdManager()
    private val secondaryLoader = FacebookInterstitialManager()
    private val tertiaryLoader = IronSourceAdLoader()

    override fun initialize(context: Context) {
        primaryLoader.initialize(context)
        secondaryLoader.initialize(context)
        tertiaryLoader.initialize(context)
    }

    override fun show(activity: Activity, callback: AdCallback) {
        val wrapper = AdCallbackWrapper(callback)
        primaryLoader.show(activity, FallbackCallback(wrapper, this, activity))
    }

    private class FallbackCallback(
        private val wrapper: AdCallbackWrapper,
        private val composite: CompositeAdLoader,
        private val activity: Activity
    ) : DelegatingCallback(wrapper) {
        override fun onAdError(e: Exception) {
            composite.secondaryLoader.show(activity, RetryFallbackCallback(wrapper, composite, activity))
        }
    }

    private class RetryFallbackCallback(
        private val wrapper: AdCallbackWrapper,
        private val composite: CompositeAdLoader,
        private val activity: Activity
    ) : DelegatingCallback(wrapper) {
        override fun onAdError(e: Exception) {
            // The last stage gets the wrapper itself, so its errors reach the caller.
            composite.tertiaryLoader.show(activity, wrapper)
        }
    }

    /**
     * Subclasses must supply onAdError, the one event not forwarded to the delegate.
     */
    abstract class DelegatingCallback(callback: AdCallback) : AdCallback {
        private var delegate: AdCallback = callback
        override fun onAdLoaded() = delegate.onAdLoaded()
        override fun onAdClosed() = delegate.onAdClosed()
        override fun onAdRewarded(reward: Any?) = delegate.onAdRewarded(reward)
    }
}
