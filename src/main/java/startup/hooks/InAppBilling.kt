package startup.hooks

import android.app.Activity
import app.billing.BillingManager

/** In-app billing hook run at start: starts BillingManager, which restores the purchase state. */
object InAppBilling {
    fun init(activity: Activity) {
        BillingManager.init(activity)
    }
}
