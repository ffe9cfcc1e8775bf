/*
 * Checks the remove-ads dialog that MainActivity's button opens as a view appended to the window's
 * decor. It closes by its close icon, a tap on the backdrop or the back key; when the test host
 * offers no product, its price keeps the layout's text and its purchase button only closes it.
 * Whether the dialog is showing is judged by tvPrice being findable in the decor.
 */
package app.dialog

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemoveAdsDialogTest {
    @Test
    fun opensClosesAndStartsNoFlowWithoutProduct() {
        val looper = shadowOf(Looper.getMainLooper())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView as ViewGroup
        val button = main.findViewById<View>(R.id.btnRemoveAds)
        fun open(): View {
            button.performClick()
            looper.idle()
            // The dialog is the decor's last child, appended after the activity's content.
            return decor.getChildAt(decor.childCount - 1)
        }
        fun shown() = decor.findViewById<View>(R.id.tvPrice) != null

        open().findViewById<View>(R.id.imgClose).performClick()
        assertFalse(shown())
        // The click lands on the overlay root itself, not on the card inside it.
        open().performClick() // the backdrop
        assertFalse(shown())
        open().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(shown())

        val overlay = open()
        assertTrue(shown())
        // No product can be had: the price stays as laid out and the purchase button starts nothing.
        assertEquals("One-time purchase", overlay.findViewById<TextView>(R.id.tvPrice).text.toString())
        overlay.findViewById<View>(R.id.btnRemoveAds).performClick()
        looper.idle()
        assertFalse(shown())
        // No activity was started and no toast shown: without a product no billing flow begins.
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())
    }
}
