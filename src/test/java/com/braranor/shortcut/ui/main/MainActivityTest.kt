/*
 * Runs MainActivity against three fake apps whose load, label and install-time orders all differ,
 * so each sort gives a different list. launch starts the activity with a given intent and waits
 * until ApkAdapter reports loaded. until polls the main looper for up to 200 rounds and fails with
 * the visible rows. rows reads each visible item's name. The tests cover the list and count,
 * search, sorting, the bar menus, and the widget-configure and create-shortcut picker flows, which
 * pass a PreviewActivity result back.
 */
package com.braranor.shortcut.ui.main

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.shortcut.ShortcutHelper
import com.google.android.material.appbar.AppBarLayout
import com.braranor.shortcut.R
import com.braranor.shortcut.StartApp
import com.braranor.shortcut.ui.FaqActivity
import com.braranor.shortcut.ui.widget.ShortcutWidget
import com.braranor.shortcut.ui.setting.AboutActivity
import com.braranor.shortcut.ui.setting.PolicyActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import util.Prefs
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Getters, so each read finds the view in whichever activity the latest launch created.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    private fun <T : View> v(id: Int) = activity.findViewById<T>(id)

    @Before
    fun install() {
        // Load, label and install-time orders all differ.
        listOf("Alpha" to "c", "Beta" to "a", "Gamma" to "b").forEachIndexed { i, (label, pkg) ->
            StartApp.installApp(label, "com.example.$pkg")
            // The digit string sets the install times to Alpha 2000, Beta 1000 and Gamma 3000 ms.
            shadowOf(app.packageManager).getInternalMutablePackageInfo("com.example.$pkg").firstInstallTime = 1000L * "213"[i].digitToInt()
        }
    }

    private fun until(cond: () -> Boolean) {
        // Each round advances the looper clock 50 ms and then sleeps 10 ms in real time, which
        // gives background work a chance to finish.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out: ${rows()}")
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        until { (list.adapter as ApkAdapter).loaded }
    }

    private fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        .map { (it.findViewById<TextView>(R.id.tvName) ?: it as TextView).text.toString() }

    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun listShowsAppsWithCountAndCheckMark() {
        // A true pref keyed by Beta's package turns on Beta's check mark.
        Prefs.get(app).edit().putBoolean("com.example.a", true).apply()
        launch()
        // The default order puts the app's own entry first, then Beta, Gamma and Alpha, which
        // follows their packages a, b and c.
        assertEquals(listOf("Shortcut Maker", "Beta", "Gamma", "Alpha"), rows())
        // The count includes the app's own entry: four rows, four icons.
        assertEquals("4 icons in total", v<TextView>(R.id.tvCount).text.toString())
        val checked = (0 until 4).map { list.getChildAt(it).findViewById<View>(R.id.imgCheck).visibility == View.VISIBLE }
        assertEquals(listOf(false, true, false, false), checked)
        assertNotNull(list.getChildAt(1).findViewById<android.widget.ImageView>(R.id.imgApp).drawable)
    }

    private fun search(text: String, key: Boolean = true) {
        v<EditText>(R.id.etName).setText(text)
        if (key) v<EditText>(R.id.etName).onEditorAction(EditorInfo.IME_ACTION_SEARCH) else v<View>(R.id.imgSearch).performClick()
    }

    @Test
    fun barIconsStayAtTheRightEndWhenTheListCollapsesAndExpands() {
        launch()
        val more = v<View>(R.id.menuMore)
        val row = more.parent as View
        // Runs expanded, collapsed, then expanded again. Each state records the title's visibility
        // and the gap between the menu's right edge and the row's padded end, and that gap must be
        // 0.
        val states = listOf(false, true, false).map { expanded ->
            v<AppBarLayout>(R.id.appBarLayout).setExpanded(expanded, false)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The title changes during that layout pass; the row takes it in the next one.
            row.requestLayout()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            v<View>(R.id.titleTv).visibility to row.width - row.paddingEnd - more.right
        }
        assertEquals(listOf(View.VISIBLE to 0, View.GONE to 0, View.VISIBLE to 0), states)
    }

    @Test
    fun searchNarrowsRestoresAndShowsPlaceholder() {
        launch()
        // "MM" matches Gamma regardless of case, an empty query restores all four rows, and "zzz"
        // leaves only the placeholder. Both the search key and the search icon trigger a search.
        search("MM")
        until { rows() == listOf("Gamma") }
        search("")
        until { rows().size == 4 }
        search("zzz", key = false)
        until { rows() == listOf("No app found") }
    }

    @Test
    fun eachSearchStartsFromAllAppsAndChangesTheListOnTheMainThread() {
        launch()
        val items = (list.adapter as ApkAdapter).items
        search("alp")
        // Starts the search. Holding the list's lock keeps another thread from changing it until the
        // size is read; from then on only the main thread, which now waits, may change it.
        val shown = synchronized(items) { shadowOf(Looper.getMainLooper()).runOneTask(); items.size }
        // For about half a second the size must stay at the value read just after the search
        // began, so no background thread changes the list.
        repeat(25) { assertEquals(shown, items.size); Thread.sleep(20) }
        until { rows() == listOf("Alpha") }
        // "a" matches all four rows, which proves the search starts from the full list and not
        // from the previous result, Alpha.
        search("a")
        until { rows().size == 4 }
        search("bet", key = false)
        until { rows() == listOf("Beta") }
    }

    @Test
    fun eachSortOrdersTheListAndNamesItself() {
        launch()
        val tvSort = v<TextView>(R.id.tvSort)
        fun pick(id: Int, name: String, vararg order: String) {
            tvSort.performClick()
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id).performClick()
            until { rows() == order.toList() }
            assertEquals(name, tvSort.text.toString())
        }
        // By install time lists the newest first (Gamma 3000, Alpha 2000, Beta 1000). The app's
        // own entry comes last here, and also under By name.
        pick(R.id.sortTime, "By install time", "Gamma", "Alpha", "Beta", "Shortcut Maker")
        pick(R.id.sortLetter, "By name", "Alpha", "Beta", "Gamma", "Shortcut Maker")
        pick(R.id.sortDefault, "Default order", "Shortcut Maker", "Beta", "Gamma", "Alpha")
    }

    @Test
    fun moreMenuOpensPolicyAboutAndRating() {
        launch()
        fun menu(row: Int) {
            // Each call reopens the more menu and waits until the chosen row is laid out before
            // tapping it.
            v<View>(R.id.menuMore).performClick()
            val rv = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerView)
            until { rv.findViewHolderForAdapterPosition(row) != null }
            rv.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        }
        menu(0)
        assertEquals(PolicyActivity::class.java.name, started().component?.className)
        menu(1)
        assertEquals(AboutActivity::class.java.name, started().component?.className)
        fun rate(stars: Float) {
            menu(2)
            v<RatingBar>(R.id.rating_bar).rating = stars
            v<EditText>(R.id.editText).setText("more icons")
            v<View>(R.id.btnDone).performClick()
            assertNull(activity.findViewById(R.id.rating_bar))
        }
        // Five stars opens this app's store page. Three stars starts nothing, and the feedback
        // text appears in an Analytics log line that starts with UserRating.
        rate(5f)
        assertEquals("market://details?id=" + app.packageName, started().dataString)
        rate(3f)
        assertNull(started())
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("UserRating") && "more icons" in it.msg })
    }

    @Test
    fun faqButtonOpensFaq() {
        launch()
        v<View>(R.id.menuFaq).performClick()
        assertEquals(FaqActivity::class.java.name, started().component?.className)
    }

    private fun pickApp(): Intent {
        // The four rows are the app's own entry followed by the three apps, so the last row is
        // Alpha, com.example.c.
        until { list.childCount == 4 }
        list.getChildAt(3).performClick()
        return started()
    }

    @Test
    fun widgetConfigurationSavesThePreviewsChoice() {
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ShortcutWidget::class.java, R.layout.widget_shortcut)
        launch(Intent(ACTION_APPWIDGET_CONFIGURE).putExtra(EXTRA_APPWIDGET_ID, id))
        // Until a choice is made, the configure request stays cancelled.
        assertEquals(RESULT_CANCELED, shadowOf(activity).resultCode)
        val preview = pickApp()
        assertEquals(ACTION_APPWIDGET_CONFIGURE, preview.action)
        assertEquals("com.example.c", preview.getParcelableExtra<android.content.pm.ApplicationInfo>("AppInfo")?.packageName)
        // Simulates PreviewActivity returning widget extras, with a semicolon inside the title.
        shadowOf(activity).receiveResult(preview, RESULT_OK, Intent().putExtra("WidgetPackage", "com.example.c")
            .putExtra("WidgetIconPath", "/icon.png").putExtra("WidgetTitle", "A;B"))
        assertTrue(activity.isFinishing)
        assertEquals(RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, 0))
        // Stored as package;path;title joined by ';', with the title's own ';' escaped as %3B so
        // the three fields can still be split apart.
        assertEquals("com.example.c;/icon.png;A%3BB", ShortcutHelper.getWidgetText(app, id))
    }

    @Test
    fun createShortcutPickerPassesThePreviewsResultOn() {
        launch(Intent(Intent.ACTION_CREATE_SHORTCUT))
        val preview = pickApp()
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, preview.action)
        // A cancelled preview leaves the picker open. An OK result finishes it and passes on the
        // same Intent object.
        shadowOf(activity).receiveResult(preview, RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)
        val shortcut = Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "New")
        shadowOf(activity).receiveResult(preview, RESULT_OK, shortcut)
        assertTrue(activity.isFinishing)
        assertSame(shortcut, shadowOf(activity).resultIntent)
    }
}
