/*
 * Places shortcut widgets through Robolectric's AppWidgetManager shadow and checks what they
 * render: the default title, a saved icon and title, the click that opens the shortcut, and the
 * About switch that hides or shows titles.
 */
package widget

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.shortcut.ShortcutHelper
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.setting.AboutActivity
import com.braranor.shortcut.ui.widget.ShortcutWidget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class WidgetUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val widgets = shadowOf(manager)

    /** Places a widget and configures it as MainActivity does. */
    private fun place(title: String): Int {
        val id = widgets.createWidget(ShortcutWidget::class.java, R.layout.widget_shortcut)
        val icon = File(app.filesDir, "$id.png")
        // Writes a 7×5 PNG named after the widget id, so the icon check can recognise the stored
        // bitmap by its size.
        icon.outputStream().use { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The saved text is the package, the icon path and the URL-encoded title joined by ';', so
        // a title holding ';' or spaces cannot split the record.
        ShortcutHelper.saveWidgetText(app, id, "com.example.notes;$icon;" + URLEncoder.encode(title, "utf-8"))
        // onUpdate is called by hand so the widget's views are rebuilt from the saved text.
        ShortcutWidget().onUpdate(app, manager, intArrayOf(id))
        return id
    }

    private fun title(id: Int) = widgets.getViewFor(id).findViewById<TextView>(R.id.widgetTitle)

    @Test
    fun configuredWidgetShowsIconAndTitleAndOpensApp() {
        val plain = widgets.createWidget(ShortcutWidget::class.java, R.layout.widget_shortcut)
        // A widget with nothing saved shows the app name as its title.
        assertEquals(app.getString(R.string.app_name), title(plain).text.toString())

        val id = place("My Notes;1")
        val view = widgets.getViewFor(id)
        assertEquals("My Notes;1", title(id).text.toString())
        assertEquals(View.VISIBLE, title(id).visibility)
        val icon = (view.findViewById<ImageView>(R.id.widgetIcon).drawable as BitmapDrawable).bitmap
        assertEquals(7 to 5, icon.width to icon.height)
        view.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("app://shortcut.example/com.example.notes", started.dataString)
        assertEquals(app.packageName, started.resolveActivity(app.packageManager).packageName)
    }

    @Test
    fun titleSwitchHidesAndShowsTitleOnEveryWidget() {
        val ids = listOf(place("A"), place("B"))
        val switch = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
            .findViewById<SwitchCompat>(R.id.switchWidgetTitle)
        assertEquals(true, switch.isChecked)
        // Toggling the switch alone must reach both placed widgets, since the test calls no update
        // itself.
        switch.performClick()
        assertEquals(listOf(View.GONE, View.GONE), ids.map { title(it).visibility })
        switch.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), ids.map { title(it).visibility })
    }
}
