package com.braranor.shortcut

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import binder.compat.ReceiverCompat
import com.braranor.shortcut.component.ApkInstallReceiver
import java.util.concurrent.Executors

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApkInstallReceiver.createNotificationChannel(this)
        }
        // From API 26 a manifest receiver gets no implicit PACKAGE_ADDED, so it is registered here.
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        filter.addDataScheme("package")
        @Suppress("DEPRECATION")
        ReceiverCompat.registerCompat(this, ApkInstallReceiver(), filter)
    }

    companion object {
        lateinit var instance: App
        private val executor = Executors.newCachedThreadPool()

        /** Runs the work off the main thread. */
        @JvmStatic
        fun execute(r: Runnable) = executor.execute(r)

        /** Runs the block on the main thread. */
        fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post { block() }
        }
    }
}
