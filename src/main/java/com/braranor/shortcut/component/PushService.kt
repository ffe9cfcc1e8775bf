/*
 * Turns incoming push data messages into notifications through NotificationHelper and reports each
 * refreshed token to AppsFlyer. The "notifyType" field picks the path: empty or missing gives a
 * simple notification, "subject" gives a richer one built from many data fields, and any other
 * value shows nothing. Both paths build their tap action with buildViewIntent, which first passes
 * the URL through normalizeUrl. Messages with an empty data map are ignored.
 */
package com.braranor.shortcut.component

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.braranor.shortcut.R
import app.shortcut.NotificationHelper

class PushService: FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages carrying this key return before anything else, so they never produce a
        // notification.
        if (remoteMessage.data.containsKey("af-uinstall-tracking")) return
        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            val notifyType = data["notifyType"]
            // TextUtils.isEmpty treats a missing key and an empty string alike; on this path the
            // body comes from the message's notification payload, not from the data map.
            if (TextUtils.isEmpty(notifyType)) {
                var contentText: String? = null
                if (remoteMessage.notification != null) {
                    contentText = remoteMessage.notification?.body
                }
                NotificationHelper.getInstance(this).showNotification(this,
                    data["title"], contentText, data["icon"], buildViewIntent(data["url"]),
                    notificationIcon)
            } else if ("subject" == notifyType) {
                // Each field is read straight from the data map, so any absent key reaches
                // showNotificationAsync as null.
                val url = data["url"]
                val icon = data["icon"]
                val largeIcon = data["largeIcon"]
                val ticker = data["ticker"]
                val contentTitle = data["contentTitle"]
                val contentText = data["contentText"]
                val contentInfo = data["contentInfo"]
                val bigContentTitle = data["bigContentTitle"]
                val summaryText = data["summaryText"]
                NotificationHelper.getInstance(this).showNotificationAsync(this,
                        icon, largeIcon, ticker, contentTitle, contentText, contentInfo,
                        bigContentTitle, summaryText, buildViewIntent(url),
                        notificationIcon)
            }
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        // 上传uninstall token到AppsFlyer
        AppsFlyerLib.getInstance().updateServerUninstallToken(this.applicationContext, newToken)
    }

    /**
     * Launcher icon, passed as the notification icon on both paths.
     */
    val notificationIcon: Int
        get() = R.mipmap.ic_launcher

    @Suppress("SameParameterValue")
    fun normalizeUrl(url: String?): String? {
        return if (url != null && !url.isBlank()) {
            if (!url.contains("//")) "http://$url" else url
        } else url
    }

    /**
     * With no usable URL this returns an Intent that has no action and no data; otherwise it
     * returns an ACTION_VIEW intent for the parsed URI.
     */
    fun buildViewIntent(url: String?): Intent {
        val viewIntent = Intent()
        val finalUrl = normalizeUrl(url)
        if (finalUrl == null || finalUrl.isBlank()) {
            return viewIntent
        }
        viewIntent.action = Intent.ACTION_VIEW
        viewIntent.data = Uri.parse(finalUrl)
        return viewIntent
    }
}
