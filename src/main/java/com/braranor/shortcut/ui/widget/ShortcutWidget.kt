/*
 * Widget provider that, on each update, asks WidgetUpdater to redraw every instance whose ID is
 * passed in. Enabling or disabling the widget does nothing.
 */
package com.braranor.shortcut.ui.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import widget.WidgetUpdater

class ShortcutWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            WidgetUpdater.updateWidget(context, appWidgetManager, id)
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }
}
