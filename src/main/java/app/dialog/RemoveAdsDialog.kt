/*
 * Offers a one-time purchase in an overlay attached to the activity's decor FrameLayout. On
 * construction it asks BillingManager for product details and, when they arrive, stores them and
 * shows their formatted price. The remove-ads button dismisses the overlay and calls purchase. If
 * BillingManager.isAdFree() is true, purchase only shows a toast. Otherwise it logs an analytics
 * event and launches the purchase flow with the stored details, or with details from a fresh query
 * if none are stored yet. Backdrop taps, the close icon and the back key only dismiss.
 */
package app.dialog

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import util.Analytics
import app.billing.BillingManager
import com.braranor.shortcut.R
import com.android.billingclient.api.ProductDetails

class RemoveAdsDialog(val activity: Activity) {

    private val rootView: View
    private val billing = BillingManager()
    private var purchaseInfo: ProductDetails? = null
    private val priceView: TextView?

    init {
        val decorView: FrameLayout = activity.window.decorView as FrameLayout
        rootView = activity.layoutInflater.inflate(R.layout.dialog_remove_ads, decorView, false)
        rootView.setOnClickListener(::onRootClick)
        rootView.isFocusableInTouchMode = true
        rootView.setOnKeyListener(::handleBackKey)

        priceView = rootView.findViewById(R.id.tvPrice)
        rootView.findViewById<ImageView>(R.id.imgClose).setOnClickListener(::onCloseClick)
        rootView.findViewById<TextView>(R.id.btnRemoveAds).setOnClickListener(::onRemoveAdsClick)

        // The callback result is nullable; on null, purchaseInfo stays null and the price label
        // keeps the text from its layout.
        billing.queryProductDetails(activity) { result ->
            purchaseInfo = result

            if (purchaseInfo != null) {
                priceView?.text = purchaseInfo!!.oneTimePurchaseOfferDetails!!.formattedPrice
            }
        }
    }

    private fun onRootClick(v: View?) {
        dismiss()
    }

    private fun handleBackKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return if (KeyEvent.KEYCODE_BACK == keyCode) {
            dismiss()
            true
        } else {
            false
        }
    }

    private fun onCloseClick(v: View?) {
        dismiss()
    }

    private fun onRemoveAdsClick(v: View?) {
        dismiss()
        purchase()
    }

    fun dismiss() {
        if (rootView.parent != null) {
            (rootView.parent as ViewGroup).removeView(rootView)
        }
    }

    private fun purchase() {
        if (BillingManager.isAdFree()) {
            Toast.makeText(activity, R.string.purchased_tips, Toast.LENGTH_SHORT).show()
            return
        }

        Analytics.logEvent("PurchaseVip")

        // Details from the constructor query are reused when present. Otherwise a new query runs
        // and the flow launches only if it returns details, so a null result ends without any
        // further action.
        if (purchaseInfo != null) {
            billing.launchPurchaseFlow(activity, purchaseInfo!!)
        } else {
            billing.queryProductDetails(activity) { result ->
                purchaseInfo = result
                if (purchaseInfo != null) {
                    billing.launchPurchaseFlow(activity, purchaseInfo!!)
                }
            }
        }
    }

    fun show() {
        if (rootView.parent == null) {
            (activity.window.decorView as FrameLayout).addView(rootView)
        }
        rootView.bringToFront()
        rootView.requestFocus() // KeyEvent
    }

}
