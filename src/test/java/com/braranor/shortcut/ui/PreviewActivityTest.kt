/*
 * Exercises PreviewActivity for one installed app, Mail, from the name dialog and icon masks
 * through pinning, launcher results and the permission overlay. open installs the app, starts the
 * activity with its ApplicationInfo and an optional action, and idles the looper. Helpers then
 * click views and wait for async work: mask polls until customIcon changes, and submit advances
 * the clock two seconds. Dialogs are reached as the decor view's last child. Native graphics mode
 * gives the masked bitmaps real pixels whose alpha the tests sample.
 */
package com.braranor.shortcut.ui

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.braranor.shortcut.R
import com.braranor.shortcut.StartApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Kept so that a test can destroy the activity while a render is still running.
     */
    private lateinit var controller: ActivityController<PreviewActivity>

    private fun open(action: String? = null): PreviewActivity {
        StartApp.installApp("Mail")
        val info = RuntimeEnvironment.getApplication().packageManager.getApplicationInfo("com.example.mail", 0)
        // The action selects what submit produces: with no action it pins a shortcut and opens the
        // success page, ACTION_CREATE_SHORTCUT returns an install intent, and the widget configure
        // action returns widget extras.
        controller = Robolectric.buildActivity(PreviewActivity::class.java, Intent(action).putExtra("AppInfo", info)).setup()
        val a = controller.get()
        looper.idle()
        return a
    }

    /**
     * Takes the decor view's newest child, which these tests treat as the dialog just shown.
     */
    private fun overlay(a: PreviewActivity) = (a.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) }

    private fun rename(a: PreviewActivity, name: String) {
        // Tapping the icon area opens the name dialog.
        a.ltIcon.performClick()
        val d = overlay(a)
        d.findViewById<EditText>(R.id.etName).setText(name)
        d.findViewById<View>(R.id.btnSubmit).performClick()
    }

    /** Picks the mask at [pos] and waits for the re-rendered icon. */
    private fun mask(a: PreviewActivity, pos: Int) {
        val old = a.customIcon
        a.recyclerView.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        // Waits up to 200 × 20 ms (about 4 s) for customIcon to become a different object.
        // Position 0 returns on the first pass, because the default mask leaves customIcon null
        // and there is nothing to wait for.
        repeat(200) { if (pos == 0 || a.customIcon !== old) return; looper.idle(); Thread.sleep(20) }
        fail("icon not rendered")
    }

    private fun submit(a: PreviewActivity) {
        a.btnSubmit.performClick()
        // Advances the main looper's clock two seconds so that work posted with a delay after the
        // click runs before the assertions.
        looper.idleFor(Duration.ofSeconds(2))
    }

    /**
     * Shifting the ARGB pixel right by 24 leaves only the alpha byte, 0 to 255, and ushr keeps the
     * result non-negative.
     */
    private fun alpha(b: Bitmap, x: Int, y: Int) = b.getPixel(x, y) ushr 24

    @Test
    fun nameDialogRenamesAndRefusesEmptyName() {
        val a = open()
        assertEquals("Mail", a.tvAppName.text.toString())
        // An empty name leaves the label unchanged, and the dialog still closes.
        rename(a, "")
        assertEquals("Mail", a.tvAppName.text.toString())
        assertNull(a.findViewById<EditText>(R.id.etName))
        rename(a, "My Mail")
        assertEquals("My Mail", a.tvAppName.text.toString())
        assertTrue(a.btnSubmit.isEnabled)
    }

    @Test
    fun maskReshapesIconAndDefaultRestoresAppIcon() {
        val a = open()
        mask(a, 1) // circle: (20,20) lies outside it
        val circle = (a.imgApp.drawable as BitmapDrawable).bitmap
        // The corner probe must be fully transparent and the centre probe (96,96) fully opaque.
        assertEquals(0, alpha(circle, 20, 20))
        assertEquals(255, alpha(circle, 96, 96))
        mask(a, 2) // square: (20,20) inside, (4,4) outside
        val square = (a.imgApp.drawable as BitmapDrawable).bitmap
        assertEquals(255, alpha(square, 20, 20))
        assertEquals(0, alpha(square, 4, 4))
        mask(a, 0)
        // The default mask restores the very drawable the package manager returns for the app, and
        // it clears customIcon.
        assertSame(a.appInfo.getIcon(a.packageManager), a.imgApp.drawable)
        assertNull(a.customIcon)
        // a render still running when the screen is destroyed never reaches it
        looper.idle()
        a.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Destroying right after the click leaves the render in flight. The idles that follow give
        // it time to finish, yet customIcon must stay null.
        controller.destroy()
        repeat(100) { looper.idle(); Thread.sleep(20) }
        assertNull(a.customIcon)
    }

    @Test
    fun submitEnabledOnlyWhenNameOrIconDiffers() {
        val a = open()
        assertFalse(a.btnSubmit.isEnabled)
        // Each pair holds a name and whether submit must then be enabled, and the name doubles as
        // the assertion message. A trailing space or an all-blank name does not count as a change.
        for ((name, enabled) in listOf("Mail " to false, "   " to false, "Post" to true, "Mail" to false)) {
            rename(a, name)
            assertEquals(name, enabled, a.btnSubmit.isEnabled)
        }
        mask(a, 1)
        assertTrue(a.btnSubmit.isEnabled)
        // A blank name disables submit even though a mask is chosen.
        rename(a, "   ")
        assertFalse(a.btnSubmit.isEnabled)
        rename(a, "Mail")
        // With both the name and the icon back to the original, nothing differs, so submit is
        // disabled.
        mask(a, 0)
        assertFalse(a.btnSubmit.isEnabled)
    }

    /** Submits and opens the success page that the pin callback's broadcast starts (closing the preview). */
    private fun successPage(a: PreviewActivity): SuccessActivity {
        submit(a)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(SuccessActivity::class.java.name, started.component!!.className)
        assertTrue(a.isFinishing)
        val path = File(started.getStringExtra("IconPath")!!)
        // The icon file is saved in a folder named shortcut under the app's external Downloads
        // files directory.
        assertEquals(File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "shortcut"), path.parentFile)
        assertTrue(path.isFile)
        val s = Robolectric.buildActivity(SuccessActivity::class.java, started).setup().get()
        // The old name and icon come from the app itself, not from the edits.
        assertEquals("Mail", s.findViewById<TextView>(R.id.tvNameOld).text.toString())
        assertNotNull(s.findViewById<ImageView>(R.id.iconOld).drawable)
        return s
    }

    @Test
    fun createPinsShortcutThenSuccessPageShowsIt() {
        val a = open()
        rename(a, "My Mail")
        mask(a, 1)
        val s = successPage(a)
        // single() fails if there is no pinned shortcut or if there are several.
        val pinned = a.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("My Mail", pinned.shortLabel)
        assertTrue(pinned.icon.bitmap.sameAs(a.customIcon))
        assertEquals("app://shortcut.example/com.example.mail", pinned.intent!!.dataString)
        val proxy = a.packageManager.resolveActivity(pinned.intent!!, 0)!!.activityInfo.name
        assertEquals(ProxyActivity::class.java.name, proxy)
        assertEquals(ProxyActivity::class.java.name, pinned.activity!!.className)
        assertEquals("My Mail", s.findViewById<TextView>(R.id.tvNameNew).text.toString())
        val icon = (s.findViewById<ImageView>(R.id.iconNew).drawable as BitmapDrawable).bitmap
        // These are the same alpha probes as in the circle-mask test, so the success page shows
        // the masked icon.
        assertEquals(0, alpha(icon, 20, 20))
        assertEquals(255, alpha(icon, 96, 96))
    }

    @Test
    fun renameOnlySavesRenderedIcon_successPageDoneAndMakeAnotherClose() {
        val a = open()
        rename(a, "Orange Jots")
        val s = successPage(a)
        val pinned = a.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Orange Jots", s.findViewById<TextView>(R.id.tvNameNew).text.toString())
        val icon = (s.findViewById<ImageView>(R.id.iconNew).drawable as BitmapDrawable).bitmap
        // Even without a mask, a rendered icon is saved and pinned, and the success page shows
        // that same bitmap.
        assertTrue(icon.sameAs(pinned.icon.bitmap))
        s.findViewById<View>(R.id.btnDone).performClick()
        assertTrue(s.isFinishing)
        // A second success page, built from the same intent, tests the make-another button on its
        // own, because btnDone has already finished the first one.
        val more = Robolectric.buildActivity(SuccessActivity::class.java, s.intent).setup().get()
        more.findViewById<View>(R.id.btnMore).performClick()
        assertTrue(more.isFinishing)
    }

    @Test
    fun createShortcutResultIsInstallIntent() {
        val a = open(Intent.ACTION_CREATE_SHORTCUT)
        rename(a, "My Mail")
        mask(a, 1)
        submit(a)
        val sa = shadowOf(a)
        assertEquals(android.app.Activity.RESULT_OK, sa.resultCode)
        val r = sa.resultIntent
        // The legacy install-shortcut result carries the name, the icon and the target intent as
        // extras, and the icon is the very Bitmap held in customIcon.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", r.action)
        assertEquals("My Mail", r.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
        assertSame(a.customIcon, r.getParcelableExtra<Bitmap>(Intent.EXTRA_SHORTCUT_ICON))
        val target = r.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
        assertEquals("app://shortcut.example/com.example.mail", target.dataString)
        assertTrue(a.isFinishing)
    }

    @Test
    fun widgetConfigureResultCarriesWidgetExtras() {
        val action = "android.appwidget.action.APPWIDGET_CONFIGURE"
        val plain = open(action)
        rename(plain, "My Mail")
        submit(plain) // no icon file rendered: finishes without a result
        assertTrue(plain.isFinishing)
        assertNull(shadowOf(plain).resultIntent)
        // A second run with a mask renders an icon file, so this time a result is returned.
        val a = open(action)
        rename(a, "My Mail")
        mask(a, 1)
        submit(a)
        val r = shadowOf(a).resultIntent
        // The widget result carries the package, the new title and the path of an icon file that
        // exists.
        assertEquals("com.example.mail", r.getStringExtra("WidgetPackage"))
        assertEquals("My Mail", r.getStringExtra("WidgetTitle"))
        assertTrue(File(r.getStringExtra("WidgetIconPath")!!).isFile)
    }

    @Test
    fun goFaqShowsFaqOverlay() {
        val a = open()
        val views = ArrayList<View>()
        // The FAQ entry is found by its content description, and single() requires exactly one
        // match.
        a.window.decorView.findViewsWithText(views, "FAQ", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        views.single().performClick()
        // btnDone in the overlay both opens FaqActivity and removes the overlay, so no btnDone
        // remains afterwards.
        overlay(a).findViewById<View>(R.id.btnDone).performClick()
        assertEquals(FaqActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertNull(a.findViewById<View>(R.id.btnDone))
    }

    /** The permission overlay is up: its Read FAQ button opens the FAQ screen. */
    private fun assertFaq(a: PreviewActivity) {
        overlay(a).findViewById<View>(R.id.btnCancel).performClick()
        assertEquals(FaqActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun permissionOverlayWhenPermissionDeniedOrPinRefused() {
        ShadowBuild.setManufacturer("OPPO")
        val a = open()
        // Under this secure-setting value, submit pins nothing and goes straight to the overlay.
        Settings.Secure.putString(a.contentResolver, "launcher_shortcut_permission_settings", "{com.braranor.shortcut,0,1,1}")
        rename(a, "My Mail")
        submit(a)
        assertNull(a.iconDialog) // no ad step
        assertTrue(a.getSystemService(ShortcutManager::class.java).pinnedShortcuts.isEmpty())
        assertFaq(a)
        // a launcher that refuses the pin shows the same overlay after the ad step, no success page
        ShadowBuild.setManufacturer("Other")
        val b = open()
        // Turning off pin support makes the launcher refuse the pin request.
        shadowOf(b.getSystemService(ShortcutManager::class.java)).setIsRequestPinShortcutSupported(false)
        rename(b, "My Mail")
        submit(b)
        assertNotNull(b.iconDialog)
        assertFaq(b)
    }
}
