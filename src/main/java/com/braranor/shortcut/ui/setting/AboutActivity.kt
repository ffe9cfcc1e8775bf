/*
 * Runs the app's About screen. It shows a version label and two settings switches whose starting
 * states come from ShareHelper, opens an email composer, and runs a Play in-app update check. The
 * update check goes from checkUpdate to requestAppUpdate, which fetches update info
 * asynchronously. handleUpdateInfo then either starts an immediate update flow or shows a toast.
 * Because that flow is started with updateRequestCode, its outcome comes back through
 * onActivityResult. onCreate must inflate the layout before initViews, because initViews fills the
 * lateinit view fields.
 */
package com.braranor.shortcut.ui.setting

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

import com.braranor.shortcut.R

import widget.WidgetUpdater

import util.ShareHelper

import base.BaseActivity

@Suppress("DEPRECATION")
class AboutActivity : BaseActivity() {
    /**
     * Matched in onActivityResult so only the result of the immediate update flow gets logged.
     */
    private val updateRequestCode = 180
    /**
     * Set in initViews; reading any of these lateinit fields before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var versionText: TextView
    private lateinit var notifySwitch: SwitchCompat
    private lateinit var widgetTitleSwitch: SwitchCompat

    /**
     * Takes a View so it fits a click handler signature; all work is in requestAppUpdate.
     */
    fun checkUpdate(view: View) {
        requestAppUpdate()
    }

    private fun requestAppUpdate() {
        try {
            // A new update manager is created on every check.
            val appUpdateManager = AppUpdateManagerFactory.create(this@AboutActivity)
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            // The info arrives later on the success listener, so the decision happens in
            // handleUpdateInfo, not here.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                handleUpdateInfo(appUpdateManager, this@AboutActivity, appUpdateInfo)
            }
        } catch (e: Exception) {
            // Only exceptions thrown synchronously inside this try land here; the listener runs
            // after this block has returned.
            ShareHelper.logUpdateFailure(this)
        }
    }

    private fun handleUpdateInfo(
        appUpdateManager: AppUpdateManager,
        activity: Activity,
        info: AppUpdateInfo,
    ) {
        // Both conditions must hold; for example, an available update that allows only the
        // flexible type falls to the toast.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(
                AppUpdateType.IMMEDIATE
            )
        ) {
            // The flow's result comes back through onActivityResult with updateRequestCode.
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, updateRequestCode)
        } else {
            Toast.makeText(
                activity.applicationContext,
                R.string.latest_version_tips,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Takes a View so it fits a click handler signature.
     */
    fun contactDeveloper(view: View) {
        try {
            val uri = Uri.parse("mailto:contact@developer.example")
            // ACTION_SENDTO with a mailto URI is handled only by email apps; with none installed,
            // startActivity throws and the catch shows a toast.
            val intent = Intent(
                Intent.ACTION_SENDTO, uri
            )
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(applicationContext, R.string.failed_to_open_email, Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initViews()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        versionText = findViewById(R.id.tvVersion)
        notifySwitch = findViewById(R.id.switchNotify)
        widgetTitleSwitch = findViewById(R.id.switchWidgetTitle)
        setSupportActionBar(toolbar)
        // Empty title so the toolbar shows only the up arrow.
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        versionText.text = "1.3.4"

        // The stored state is set before the listener is attached, so this initial assignment does
        // not trigger the listener.
        notifySwitch.isChecked = ShareHelper.isNotificationEnabled(this)
        // Every toggle opens the notification settings; switching off also clears all
        // notifications this app currently shows.
        notifySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            ShareHelper.openNotificationSettings(this)
            if (!isChecked) {
                val manager: NotificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                manager.cancelAll()
            }
        }

        // Set before the listener, because toggleWidgetTitle flips the stored flag rather than
        // writing isChecked; the switch and the stored flag stay in step only if they start equal.
        widgetTitleSwitch.isChecked = ShareHelper.isWidgetTitleEnabled(this)
        widgetTitleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            ShareHelper.toggleWidgetTitle(this)
            // Redraws the widgets so they pick up the changed title setting.
            WidgetUpdater.update(this)
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow acts like the back button.
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == updateRequestCode) {
            // Any result other than RESULT_OK, such as the user cancelling, is only logged.
            if (resultCode != Activity.RESULT_OK) {
                Log.e("AppUpdate", "Update flow failed! Result code: $resultCode")
            }
        }
    }
}
