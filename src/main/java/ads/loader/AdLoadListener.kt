package ads.loader

import ads.AdCallback

/**
 * The ad step's listener in two calls: onLoadFail when no ad could be shown, onAdClose(params)
 * when the ad ends. onAdRewarded counts as completion (params never null, an empty payload when
 * the loader gave none); a close without a reward comes as onAdClose(null).
 */
abstract class AdLoadListener : AdCallback {
    abstract fun onLoadFail(e: Exception)
    abstract fun onAdClose(params: Any?)

    // The ad shows itself once loaded; the listener waits for its outcome.
    override fun onAdLoaded() {}

    override fun onAdRewarded(reward: Any?) = onAdClose(reward ?: "")

    override fun onAdClosed() = onAdClose(null)

    override fun onAdError(e: Exception) = onLoadFail(e)
}
