package ads

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared by every loader of one show: the first outcome (closed, rewarded or error) reaches the
 * caller and every later one is dropped, so the caller hears one outcome.
 */
class AdCallbackWrapper(private val callback: AdCallback) : AdCallback {
    private val done = AtomicBoolean(false)

    override fun onAdLoaded() {
        if (!done.get()) callback.onAdLoaded()
    }

    override fun onAdClosed() {
        if (done.compareAndSet(false, true)) callback.onAdClosed()
    }

    override fun onAdRewarded(reward: Any?) {
        if (done.compareAndSet(false, true)) callback.onAdRewarded(reward)
    }

    override fun onAdError(e: Exception) {
        if (done.compareAndSet(false, true)) callback.onAdError(e)
    }
}
