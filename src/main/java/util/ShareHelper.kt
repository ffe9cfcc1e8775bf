package util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import appinfo.AppEntry
import utils.DensityUtils
import java.io.File
import java.io.FileOutputStream

object ShareHelper {
    private const val KEY_WIDGET_TITLE = "KEY_WIDGET_TITLE"

    /** One entry per installed app that has a launcher activity. */
    fun loadApps(context: Context): List<AppEntry> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return context.packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .map { AppEntry(it) }
    }

    /** Writes the bitmap to the file as PNG; a null bitmap writes nothing. */
    fun saveBitmap(bitmap: Bitmap?, file: File) {
        if (bitmap == null) return
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Draws the bitmap inside the mask's opaque area, at the mask's size or 192x192 when it has none. */
    fun applyMask(bitmap: Bitmap, mask: Drawable): Bitmap {
        val w = if (mask.intrinsicWidth > 0) mask.intrinsicWidth else 192
        val h = if (mask.intrinsicHeight > 0) mask.intrinsicHeight else 192
        val result = DensityUtils.drawableToBitmap(mask, w, h)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        Canvas(result).drawBitmap(bitmap, null, Rect(0, 0, w, h), paint)
        return result
    }

    fun isNotificationEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun isWidgetTitleEnabled(context: Context): Boolean = Prefs.get(context).getBoolean(KEY_WIDGET_TITLE, true)

    /** Flips the stored widget-title setting (About's switch calls this on each change). */
    fun toggleWidgetTitle(context: Context) {
        Prefs.get(context).edit().putBoolean(KEY_WIDGET_TITLE, !isWidgetTitleEnabled(context)).apply()
    }

    fun logUpdateFailure(context: Context) {
        Analytics.logEvent("UpdateFailed", mapOf("package" to context.packageName))
    }
}
