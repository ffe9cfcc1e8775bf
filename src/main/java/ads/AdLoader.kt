package ads

import android.app.Activity
import android.content.Context

/**
 * An ad source: initialize once, then show an ad and report to the callback. The companion holds
 * the rotation count of the loaders that implement AdLoader directly: three interstitials, then a
 * rewarded ad. Those that implement ads.core.AdProvider step its count instead.
 */
interface AdLoader {
    fun initialize(context: Context)
    fun show(activity: Activity, callback: AdCallback)

    /** A rotation count, starting at 4. */
    open class Rotation {
        private var count = 4

        fun count(): Int = count

        fun setCount(n: Int) {
            count = n
        }
    }

    companion object : Rotation()
}
