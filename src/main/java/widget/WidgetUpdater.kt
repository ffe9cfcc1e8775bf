package widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import app.shortcut.ShortcutHelper
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.widget.ShortcutWidget
import util.ShareHelper
import java.net.URLDecoder

/**
 * Draws ShortcutWidget from the "package;iconPath;title" that MainActivity saved for the id
 * (package and title URL-encoded). An id that was never saved keeps the plain layout.
 */
object WidgetUpdater {

    fun updateWidget(context: Context, manager: AppWidgetManager, id: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_shortcut)
        val text = ShortcutHelper.getWidgetText(context, id)
        if (text != null) {
            val packageName = text.substringBefore(";")
            val iconPath = text.substringAfter(";").substringBeforeLast(";")
            BitmapFactory.decodeFile(iconPath)?.let { views.setImageViewBitmap(R.id.widgetIcon, it) }
            views.setTextViewText(R.id.widgetTitle, URLDecoder.decode(text.substringAfterLast(";"), "utf-8"))
            views.setViewVisibility(R.id.widgetTitle, if (ShareHelper.isWidgetTitleEnabled(context)) View.VISIBLE else View.GONE)
            // The tap opens the app the way a shortcut does: ProxyActivity handles this URI.
            val target = Intent(Intent.ACTION_VIEW, Uri.parse("app://shortcut.example/$packageName"))
                .setPackage(context.packageName)
            views.setOnClickPendingIntent(R.id.widgetRoot,
                PendingIntent.getActivity(context, id, target, PendingIntent.FLAG_IMMUTABLE))
        }
        manager.updateAppWidget(id, views)
    }

    /** Redraws every placed ShortcutWidget, e.g. after the title setting changed. */
    fun update(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for (id in manager.getAppWidgetIds(ComponentName(context, ShortcutWidget::class.java))) {
            updateWidget(context, manager, id)
        }
    }
}
