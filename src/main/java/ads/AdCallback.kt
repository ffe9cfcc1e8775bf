package ads

/**
 * What every ad loader reports: the ad loaded (and is showing), it closed, it completed
 * (onAdRewarded, with the reward or an empty payload) or no ad could be shown.
 */
interface AdCallback {
    fun onAdLoaded()
    fun onAdClosed()
    fun onAdRewarded(reward: Any?)
    fun onAdError(e: Exception)
}
