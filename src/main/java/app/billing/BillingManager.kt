package app.billing

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.braranor.shortcut.App
import com.braranor.shortcut.R

/**
 * The remove-ads purchase through Play Billing. The ad-free state comes only from purchases that
 * the billing service reports: restored by init and updated by the purchase flow's listener.
 */
class BillingManager {

    /** Hands the remove-ads product to the callback on the UI thread, or null when none can be had. */
    fun queryProductDetails(activity: Activity, callback: (ProductDetails?) -> Unit) {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.INAPP).build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        connect(activity) { client ->
            if (client == null) {
                activity.runOnUiThread { callback(null) }
            } else {
                client.queryProductDetailsAsync(params) { _, list ->
                    activity.runOnUiThread { callback(list.firstOrNull { it.productId == PRODUCT_ID }) }
                }
            }
        }
    }

    fun launchPurchaseFlow(activity: Activity, details: ProductDetails) {
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product)).build()
        connect(activity) { client -> client?.launchBillingFlow(activity, params) }
    }

    companion object {
        const val PRODUCT_ID = "remove_ads"

        @Volatile
        private var adFree = false
        private var client: BillingClient? = null

        @JvmStatic
        fun isAdFree(): Boolean = adFree

        /** The only way into the ad-free state: purchases reported by the billing service. */
        val purchaseListener = PurchasesUpdatedListener { result, purchases ->
            when (result.responseCode) {
                BillingResponseCode.OK -> purchases?.filter(::accept)?.forEach { _ ->
                    // A second purchase of the owned product only reminds the user.
                    if (adFree) showPurchasedTips()
                    adFree = true
                }
                BillingResponseCode.ITEM_ALREADY_OWNED -> showPurchasedTips()
            }
        }

        /** Starts the billing client and restores the ad-free state from the owned purchases. */
        fun init(context: Context) {
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            connect(context) { client ->
                client?.queryPurchasesAsync(params) { result, purchases ->
                    if (result.responseCode == BillingResponseCode.OK) adFree = purchases.filter(::accept).isNotEmpty()
                }
            }
        }

        private fun showPurchasedTips() {
            Toast.makeText(App.instance, R.string.purchased_tips, Toast.LENGTH_SHORT).show()
        }

        /** A purchased remove-ads product counts; it is acknowledged so that the store keeps it. */
        private fun accept(purchase: Purchase): Boolean {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || PRODUCT_ID !in purchase.products) return false
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                client?.acknowledgePurchase(params) { }
            }
            return true
        }

        /** Hands the ready client to the block, or null when the billing service can't be reached. */
        private fun connect(context: Context, block: (BillingClient?) -> Unit) {
            val c = client ?: BillingClient.newBuilder(context.applicationContext)
                .setListener(purchaseListener).enablePendingPurchases().build().also { client = it }
            if (c.isReady) return block(c)
            c.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    block(if (result.responseCode == BillingResponseCode.OK) c else null)
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }
}
