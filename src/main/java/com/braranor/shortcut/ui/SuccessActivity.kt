/*
 * Shows a before-and-after summary of an app whose shortcut was customized, placing the original
 * label and icon from the ApplicationInfo beside the new title and an icon decoded from a file
 * path. Callers start it through launch, which packs the three values into intent extras that
 * setupViews reads back under the same keys. onCreate sets the layout before setupViews so the
 * view lookups resolve. If AppInfo is missing, or the icon cannot be loaded, setupViews returns
 * early and leaves the views, buttons and banner unset.
 */
package com.braranor.shortcut.ui

import ads.mediation.RewardedAdManager
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.billing.BillingManager
import com.google.android.gms.ads.AdSize
import com.braranor.shortcut.R
import util.Prefs
import base.BaseActivity

class SuccessActivity : BaseActivity() {
    companion object{
        /**
         * The extra keys "AppInfo", "NewTitle" and "IconPath" must match the ones setupViews
         * reads, so renaming one side means renaming the other.
         */
        fun launch(act: Activity, appInfo: ApplicationInfo, newTitle: String, path: String){
            val intent = Intent(act, SuccessActivity::class.java)
            intent.putExtra("AppInfo", appInfo)
            intent.putExtra("NewTitle", newTitle)
            intent.putExtra("IconPath", path)
            act.startActivity(intent)
        }
    }

    private lateinit var toolbar :Toolbar
    private lateinit var tvNameOld:TextView
    private lateinit var tvNameNew:TextView
    private lateinit var iconOld : ImageView
    private lateinit var iconNew : ImageView
    private lateinit var btnDone : TextView
    private lateinit var btnMore : TextView

    private lateinit var bottomAdContainer : FrameLayout
    private fun setupViews(){
        toolbar = findViewById(R.id.toolbar)
        tvNameOld = findViewById(R.id.tvNameOld)
        tvNameNew = findViewById(R.id.tvNameNew)
        iconNew = findViewById(R.id.iconNew)
        iconOld = findViewById(R.id.iconOld)
        btnDone = findViewById(R.id.btnDone)
        btnMore = findViewById(R.id.btnMore)
        bottomAdContainer = findViewById(R.id.bottomAdContainer)

        setSupportActionBar(toolbar)
        // An empty title leaves only the up arrow visible in the toolbar.
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val appInfo = intent.getParcelableExtra<ApplicationInfo>("AppInfo")
        val newTitle = intent.getStringExtra("NewTitle")
        val iconPath = intent.getStringExtra("IconPath")
        // Without AppInfo nothing is filled in and no click listener or banner is set, so the
        // screen stays as the layout defines it.
        if (appInfo == null) {
            return
        }
        // Remember that this app has been given a custom shortcut
        Prefs.get(this).edit().putBoolean(appInfo.packageName, true).apply()
        // decodeFile is not called for a null or blank path, and a file that cannot be decoded
        // also yields null; in both cases the package flag above has already been written.
        val bitmap = if(iconPath.isNullOrBlank()) null else BitmapFactory.decodeFile(iconPath)
        if (bitmap == null) {
            return
        }

        tvNameOld.text = appInfo.loadLabel(packageManager)
        iconOld.setImageDrawable(appInfo.loadIcon(packageManager))
        tvNameNew.text = newTitle
        iconNew.setImageBitmap(bitmap)

        // Done sends the whole task to the background before finishing, so the user lands outside
        // the app; More only finishes, returning to the previous screen in this task.
        btnDone.setOnClickListener {
            moveTaskToBack(true)
            finish()
        }
        btnMore.setOnClickListener {
            finish()
        }
        // The banner is requested only for users who are not ad-free.
        if(!BillingManager.isAdFree()) {
            RewardedAdManager.BannerAds.showBanner(this, bottomAdContainer, "ca-app-pub-0000000000000000/0000000001", AdSize.SMART_BANNER)
        }
    }

    /**
     * Opens the FAQ screen; the View argument is not used.
     */
    fun goFaq(v: View) {
        startActivity(Intent(this, FaqActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before setupViews, which looks up views by id.
        setContentView(R.layout.activity_success)
        setupViews()
    }

}
