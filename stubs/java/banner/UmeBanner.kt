// Stand-in for the house-ad banner service (banner.UmeBanner), which can't be had here: no ad is
// ever filled, so the container stays empty.
package banner

import android.view.ViewGroup

class UmeBanner(private val container: ViewGroup) {
    fun refresh() {
        container.removeAllViews()
    }
}
