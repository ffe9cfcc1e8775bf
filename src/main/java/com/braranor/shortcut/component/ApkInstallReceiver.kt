package com.braranor.shortcut.component

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.PreviewActivity
import utils.DensityUtils
import appinfo.AppEntry
import app.shortcut.CategoryCache
import util.ShareHelper

/**
 * Posts a "create shortcut" notification for each newly added package, only while notifications
 * are enabled.
 */
class ApkInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            if (intent != null && Intent.ACTION_PACKAGE_ADDED == intent.action) {
                if (!ShareHelper.isNotificationEnabled(context)) {
                    return
                }

                if (intent.data == null) {
                    return
                }

                // For a package: URI the scheme-specific part is the bare package name.
                val packageName = intent.data!!.schemeSpecificPart
                // Throws if the package is already gone again; the outer catch drops it, so no
                // notification is posted.
                val info = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                showInstallNotification(context, CategoryCache.getEntry(info))
            }
        } catch (ignored: Exception) {}
    }

    fun showInstallNotification(context: Context, info: AppEntry) {
        // "ApkAdded" must match the channel id in createNotificationChannel; on Android 8.0+ a
        // post to a channel that does not exist is not shown.
        val builder = NotificationCompat.Builder(context, "ApkAdded")
        builder.setContentTitle("Package Installed")
        val packageManager = context.packageManager
        val ticker = String.format("Create shortcut for %s, now!",
                info.getLabel(packageManager))
        builder.setContentText(ticker)
        builder.setAutoCancel(true)
        builder.setTicker(ticker)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setLargeIcon(DensityUtils.drawableToBitmap(info.getIcon(packageManager), 128, 128))
        builder.setSmallIcon(R.drawable.logo_notify)
        val intent = Intent(context, PreviewActivity::class.java)
        intent.putExtra("AppInfo", info.getInfo())
        // The package-name hash as id and request code means a reinstall of the same package
        // replaces its notification instead of stacking a second one, and each package's tap
        // keeps its own PendingIntent.
        val code = info.getInfo().packageName.hashCode()
        val contentIntent = PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(contentIntent)
        val notification = builder.build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(code, notification)
    }

    companion object ChannelHelper {
        /*
         * Create notification channel for Android 8.0 = Oreo (O)
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        fun createNotificationChannel(context: Context) {
            // On 8.0+ this channel importance governs, not the PRIORITY_HIGH set on the builder.
            val channel = NotificationChannel("ApkAdded",
                    "Package Install Message", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Notify when a new application installed"
            channel.enableVibration(false)
            channel.setBypassDnd(true)
            channel.setShowBadge(false)
            val service = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            service.createNotificationChannel(channel)
        }
    }
}
