/*
 * Checks how the ad-free purchase drives the UI: with no purchase MainActivity shows its banner
 * and remove-ads button, and after a completed purchase of the product both are hidden,
 * PreviewActivity hands its shortcut back without an ad step, and a repeated purchase report shows
 * a tip toast. Purchases are fed straight into BillingManager's purchase listener rather than
 * through a billing service. The static adFree flag they set is reset by reflection after each
 * test, so tests do not depend on their order.
 */
package app.billing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.braranor.shortcut.R
import com.braranor.shortcut.StartApp
import com.braranor.shortcut.ui.PreviewActivity
import com.braranor.shortcut.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    /** BillingManager offers no reset: the state a purchase set is cleared here for the next test. */
    @After
    fun unpaid() = BillingManager::class.java.getDeclaredField("adFree").run { isAccessible = true; setBoolean(null, false) }

    /**
     * Builds MainActivity through its full lifecycle and drains the main looper, so posted UI work
     * such as hiding banners has run before views are checked.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * True only for VISIBLE; GONE and INVISIBLE both count as not shown.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The billing service reporting one purchase (purchaseState 4 is pending) to the purchase listener. */
    private fun report(product: String = BillingManager.PRODUCT_ID, state: Int = 0) =
        BillingManager.purchaseListener.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            listOf(Purchase("""{"productId":"$product","purchaseState":$state,"purchaseToken":"t","acknowledged":true}""", "s")))

    @Test
    fun unpaidOnStart_bannersShow() {
        val decor = main().window.decorView
        assertFalse(BillingManager.isAdFree())
        assertTrue(decor.shown(R.id.bannerContainer))
        assertTrue(decor.shown(R.id.btnRemoveAds))
        // launchBillingFlow's purchase screen is declared, so the store can open it.
        val app = RuntimeEnvironment.getApplication()
        // getActivityInfo throws if the activity is not in the manifest, so reaching the assertion
        // proves it is declared; it must also be unexported.
        assertFalse(app.packageManager.getActivityInfo(ComponentName(app, ProxyBillingActivity::class.java), 0).exported)
    }

    @Test
    fun purchaseHidesBanners_skipsAdStep_tipsOnSecondPurchase() {
        // A pending purchase and a purchase of another product must both leave the app unpaid.
        report(state = 4)
        report(product = "other")
        assertFalse(BillingManager.isAdFree())
        report()
        // The first completed purchase shows no toast; only a repeat does, checked at the end.
        assertNull(ShadowToast.getLatestToast())
        val decor = main().window.decorView
        assertFalse(decor.shown(R.id.bannerContainer))
        assertFalse(decor.shown(R.id.btnRemoveAds))

        // Installs a launcher app so PreviewActivity has a real ApplicationInfo to build a
        // shortcut for.
        StartApp.installApp("Notes")
        val info = RuntimeEnvironment.getApplication().packageManager.getApplicationInfo("com.example.notes", 0)
        val preview = Robolectric.buildActivity(PreviewActivity::class.java,
            Intent(Intent.ACTION_CREATE_SHORTCUT).putExtra("AppInfo", info)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(preview.window.decorView.shown(R.id.bannerContainer))
        preview.btnSubmit.performClick()
        // No ad overlay, no wait: the shortcut is handed back at once.
        assertNull(preview.window.decorView.findViewById(R.id.tvProgress))
        assertTrue(preview.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)

        // A second report while already ad-free shows the purchased tip.
        report()
        assertEquals(preview.getString(R.string.purchased_tips), ShadowToast.getTextOfLatestToast())
    }
}
