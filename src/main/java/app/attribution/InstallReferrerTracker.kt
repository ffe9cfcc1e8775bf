package app.attribution

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import install.referrer.InstallReferrerService
import util.Analytics
import util.Prefs

/**
 * Reads the install referrer once per install from the store's referrer service and records it
 * as an Analytics event. A failed or refused bind records nothing.
 */
object InstallReferrerTracker {
    private const val KEY_DONE = "install_referrer_read"

    fun start(activity: Activity) {
        val context = activity.applicationContext
        if (Prefs.get(context).getBoolean(KEY_DONE, false)) return
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setPackage("com.android.vending")
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                try {
                    val request = Bundle()
                    request.putString("package_name", context.packageName)
                    val referrer = InstallReferrerService.Stub.asInterface(binder)?.getInstallReferrer(request)
                    if (referrer != null) {
                        Analytics.logEvent("InstallReferrer", referrer.keySet().associateWith { referrer.get(it) })
                        Prefs.get(context).edit().putBoolean(KEY_DONE, true).apply()
                    }
                } catch (e: Exception) {
                } finally {
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        try {
            // A refused bind still holds the connection until it is unbound.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) context.unbindService(connection)
        } catch (e: Exception) {
        }
    }
}
