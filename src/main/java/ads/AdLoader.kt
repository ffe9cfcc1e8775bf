package ads

import android.app.Activity
import android.content.Context

/**
 * An ad source: initialize once, then show an ad and report to the callback. The companion holds
 * the rotation count that every loader shares: three interstitials, then a rewarded ad.
 */
interface AdLoader {
    fun initialize(context: Context)
    fun show(activity: Activity, callback: AdCallback)

    companion object {
        private var count = 4

        fun count(): Int = count

        fun setCount(n: Int) {
            count = n
        }
    }
}
