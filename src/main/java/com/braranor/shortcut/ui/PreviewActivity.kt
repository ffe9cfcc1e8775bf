/*
 * The activity lets the user rename an app chosen through the "AppInfo" extra and reshape its icon
 * with a mask or a picked or downloaded picture, then turns the result into a launcher shortcut or
 * a widget configuration result. Images go through processSelectedBitmap, which masks them and
 * writes a file on an IO coroutine, then stores customIcon and refreshes the submit button on the
 * main thread. Submitting runs onAddClick, then showAdThenCreate (an ad unless the user is
 * ad-free), then createShortcut, which branches on the launching intent's action. On Android 8.0+
 * a receiver registered in onCreate and removed in onDestroy opens the success page. bindViews
 * must run after appInfo is set because it reads the app's icon and label.
 */
package com.braranor.shortcut.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.appwidget.AppWidgetManager
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import app.shortcut.CategoryCache
import app.shortcut.ImagePicker
import app.shortcut.ShortcutHelper

import app.dialog.ChangeNameDialog
import app.dialog.ConvertDialog
import app.dialog.FaqDialog
import app.dialog.LoadingDialog
import app.dialog.PermissionFaqDialog

import app.fragment.MainPagerAdapter

import app.mask.MaskAdapter

import app.billing.BillingManager

import ads.mediation.RewardedAdManager.BannerAds
import ads.mediation.CompositeAdLoader

import ads.loader.AdLoadListener
import ads.AdLoader

import appinfo.AppEntry

import base.BaseActivity
import utils.DensityUtils

import util.Analytics
import util.ShareHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.android.material.tabs.TabLayout
import com.braranor.shortcut.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.net.URLEncoder
import java.util.HashMap

class PreviewActivity : BaseActivity(), ImagePicker.ImagePickCallback, MaskAdapter.ItemSelectListener {
    lateinit var btnBack: ImageView
    lateinit var btnSubmit: TextView
    lateinit var imgApp: ImageView
    lateinit var tvAppName: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var ltIcon: LinearLayout

    /**
     * Entry resolved through CategoryCache from the ApplicationInfo extra. It supplies the icon,
     * the label and the ApplicationInfo used for rendering and for building the shortcut.
     */
    lateinit var appInfo: AppEntry
    lateinit var adLoader: AdLoader
    /**
     * Main-thread scope on a SupervisorJob, so one failed coroutine does not cancel the others.
     */
    lateinit var scope: CoroutineScope

    /**
     * Raw image before masking. Null means the app's own icon is used as the base.
     */
    var pickedBitmap: Bitmap? = null
    /**
     * Masked icon shown in imgApp. While it is non-null, canSubmit returns true even if the name
     * is unchanged.
     */
    var customIcon: Bitmap? = null
    var maskDrawable: Drawable? = null
    var iconDialog: ConvertDialog? = null
    var faqDialog: FaqDialog? = null
    var pictureDialog: LoadingDialog? = null
    /**
     * File that holds customIcon. saveIconFile moves it, and the widget-configuration result
     * reports its path.
     */
    var iconFile: File? = null
    var installReceiver: InstalledReceiver? = null
    /**
     * Label loaded after layout. canSubmit compares the trimmed name field with it to detect a
     * rename.
     */
    var appName = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        // Without the extra the activity finishes before any lateinit field is set. onDestroy
        // touches the nullable installReceiver and cancels scope only once it is set, so this
        // early exit cannot hit an uninitialized property.
        val appInfo: ApplicationInfo = intent.getParcelableExtra("AppInfo") ?: run {
            Toast.makeText(applicationContext, R.string.choose_app, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        this.appInfo = CategoryCache.getEntry(appInfo)
        // SupervisorJob keeps a crash in one masking or download job from cancelling later ones.
        this.scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        this.adLoader = CompositeAdLoader()
        // The loader is initialized up front, so an ad has time to load before the user submits.
        adLoader.initialize(this)
        registerInstallReceiver()
        bindViews()
    }

    /**
     * 选择图片后的回调
     */
    override fun onImageReady(file: File) {
        // The previous decoded bitmap is released before it is replaced. If decodeFile returns
        // null, processSelectedBitmap falls back to the app icon.
        pickedBitmap?.recycle()
        pickedBitmap = BitmapFactory.decodeFile(file.absolutePath)
        processSelectedBitmap(pickedBitmap)
    }

    /**
     * A blank name never submits, and a custom icon always does; otherwise only a changed name
     * does. Example: with appName "Maps", the text " Maps " trims to "Maps" and returns false,
     * while "Maps 2" returns true.
     */
    fun canSubmit(): Boolean {
        if (tvAppName.text.toString().isBlank()) {
            return false
        }
        if (customIcon != null) {
            return true
        }
        return tvAppName.text.toString().trim() != appName
    }

    /**
     * The ad-free state decides whether showAdThenCreate skips the ad and whether bindViews hides
     * the banner.
     */
    fun isAdDisabled(): Boolean {
        return BillingManager.isAdFree()
    }

    /**
     * FAQ入口
     */
    fun goFaq(v: View) {
        showFaqDialog()
    }

    /**
     * 提交按钮点击事件
     */
    fun onAddClick() {
        // Widget configuration only returns data, so it skips the shortcut-permission check that
        // the other paths need.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE) {
            showAdThenCreate()
        } else if (ShortcutHelper.checkShortcutPermission(this)) {
            showAdThenCreate()
        } else {
            showPermissionFaqDialog()
        }
    }

    /**
     *【短按】更改应用名称按钮。自定义入口
     */
    fun changeName(v: View) {
        // The callback writes the new name and re-runs canSubmit, so a blank or unchanged name
        // disables submit again.
        val callback: ChangeNameDialog.NameCallback = object : ChangeNameDialog.NameCallback {
            override fun onNameSubmitted(s: CharSequence) {
                tvAppName.setText(s)
                updateSubmitButton()
            }
        }
        ChangeNameDialog(
            this,
            callback,
            tvAppName.text
        ).show()
        Analytics.logEvent("ChangeIconName")
    }

    /**
     * The icon is customIcon, or else the app icon rendered at 192x192. A legacy
     * ACTION_CREATE_SHORTCUT request gets the install intent as its result. Widget configuration
     * gets the URL-encoded package, the title and the icon path. Any other action pins the
     * shortcut through ShortcutHelper.addShortcut.
     */
    fun createShortcut() {
        val name: String = tvAppName.text.toString().trim()
        val icon =
            customIcon ?: DensityUtils.drawableToBitmap(appInfo.getIcon(packageManager), 192, 192)
        if (intent.action == Intent.ACTION_CREATE_SHORTCUT) {
            val intent =
                ShortcutHelper.buildInstallShortcutIntent(this, name, appInfo.getInfo(), icon)
            // saveIconFile moves the masked file into Downloads/shortcut, so iconFile's old path
            // no longer points at it after this call.
            saveIconFile(icon)
            setResult(RESULT_OK, intent)
            finish()
        } else if (intent.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE) {
            // With no masked icon file no result is set, so finish returns the default canceled
            // result to the widget host.
            iconFile?.let {
                val intent = Intent()
                intent.putExtra("WidgetPackage", URLEncoder.encode(appInfo.getInfo().packageName, "utf-8"))
                intent.putExtra("WidgetTitle", name)
                intent.putExtra("WidgetIconPath", it.absolutePath)
                setResult(RESULT_OK, intent)
            }
            finish()
        } else {
            // The same path is passed to addShortcut and, below 8.0, to SuccessActivity.
            val iconFilePath = saveIconFile(icon)
            val result: Boolean = ShortcutHelper.addShortcut(
                this,
                name, appInfo.getInfo(), icon, iconFilePath
            )
            if (result) {
                // On Android 8.0+ the success page is opened by InstalledReceiver
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    SuccessActivity.launch(
                        this,
                        appInfo.getInfo(),
                        name,
                        iconFilePath
                    )
                    finish()
                }
            } else {
                // A false result is treated as a permission problem, so the user is shown the
                // permission FAQ instead.
                Analytics.logEvent("CreateFailed")
                showPermissionFaqDialog()
            }
        }
    }

    fun showPermissionFaqDialog() {
        PermissionFaqDialog(this).show()
    }

    fun registerInstallReceiver() {
        // The receiver exists only on 8.0+, which matches the branch in createShortcut that leaves
        // the success page to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            installReceiver = InstalledReceiver()
            val intentFilter = IntentFilter("ume.shortcut.installed")
            // On Android 13+ RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching
            // this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(installReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(installReceiver, intentFilter)
            }
        }
    }

    fun unregisterInstallReceiver() {
        // The exception is swallowed so that unregistering twice, or unregistering a receiver that
        // was never registered, does not crash onDestroy.
        try {
            if (installReceiver != null) {
                unregisterReceiver(installReceiver)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The broadcast intent is retargeted to SuccessActivity, so its extras carry over unchanged.
     * This screen finishes even when the intent is null.
     */
    inner class InstalledReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                if (intent != null) {
                    intent.setClass(context, SuccessActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                finish()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Takes an already decoded bitmap and runs the same masking path as onImageReady.
     */
    fun onBitmapSelected(bmp: Bitmap){
        this.pickedBitmap = bmp
        processSelectedBitmap(bmp)
    }

    /**
     * Clearing the mask with no picked image returns to the stock icon and drops the custom icon
     * and its file, which can disable submit again. Any other case re-renders, falling back to the
     * app icon when nothing was picked.
     */
    override fun onMaskSelected(mask: Drawable?) {
        maskDrawable = mask
        if (mask == null && pickedBitmap == null) {
            imgApp.setImageDrawable(appInfo.getIcon(packageManager))
            iconFile = null
            if (customIcon != null) {
                customIcon = null
                updateSubmitButton()
            }
        } else {
            processSelectedBitmap(pickedBitmap)
        }
    }

    /**
     * With bitmap and mask both null, the app icon is both the mask and the 192x192 base. Each
     * call writes two files in the app's external DCIM folder: temp-<millis>.png unmasked, and
     * <packageHashCode>-<millis>.png masked. The timestamps keep repeated runs from overwriting
     * each other.
     */
    fun processSelectedBitmap(bitmap: Bitmap?) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val app:Drawable = appInfo.getInfo().loadIcon(packageManager)
                    // With no mask chosen, the app icon itself serves as the mask shape.
                    val mask:Drawable = this@PreviewActivity.maskDrawable ?: app
                    val pickedBitmap = bitmap ?: run {
                        DensityUtils.drawableToBitmap(app, 192, 192)
                    }
                    val originalFile = File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "temp-${System.currentTimeMillis()}.png")
                    ShareHelper.saveBitmap(pickedBitmap, originalFile)

                    val customBitmap = ShareHelper.applyMask(pickedBitmap, mask)
                    val customFile = File(
                        getExternalFilesDir(Environment.DIRECTORY_DCIM),
                        "${appInfo.getInfo().packageName.hashCode()}-${System.currentTimeMillis()}.png"
                    )
                    // iconFile is assigned on the IO thread once the masked bitmap is written. A
                    // failure returns null and leaves customIcon and iconFile unchanged, but the
                    // button state is still refreshed.
                    ShareHelper.saveBitmap(customBitmap,customFile)
                    this@PreviewActivity.iconFile = customFile
                    customBitmap
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            // A null result keeps the previous preview and customIcon in place.
            if (result != null) {
                customIcon = result
                imgApp.setImageBitmap(customIcon)
            }
            updateSubmitButton()
        }
    }

    /**
     * Downloads are cached in the app's external Downloads folder under url.hashCode(), so picking
     * the same URL again reuses the file. The blocking Glide future runs only on the IO
     * dispatcher. The file is handed to ImagePicker.pickAndCrop through the
     * "<package>.fileprovider" authority.
     */
    fun onPictureUrlSelected(url: String) {
        showPictureDialog()
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                val file =
                    File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${url.hashCode()}.png")
                if (file.exists()) {
                    file
                } else {
                    val future = Glide.with(this@PreviewActivity.application).asFile()
                        .load(url).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    // Any failure while downloading or copying yields null, which shows the
                    // "Download image failed!" toast.
                    try {
                        val download = future.get()
                        if (download != null) {
                            download.copyTo(file, true)
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
            }
            // The loading dialog is dismissed before either outcome is handled.
            hidePictureDialog()
            if (result != null) {
                val uri = FileProvider.getUriForFile(this@PreviewActivity.application,this@PreviewActivity.packageName + ".fileprovider",result)
                ImagePicker.pickAndCrop(this@PreviewActivity,uri,this@PreviewActivity)
            } else {
                Toast.makeText(this@PreviewActivity.applicationContext, "Download image failed!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Moves the masked icon into Downloads/shortcut under its existing name, or saves the
     * rendered icon there when there is none, and returns the new path.
     */
    fun saveIconFile(icon: Bitmap?): String {
        // Example: an iconFile at DCIM/123-456.png is moved to Downloads/shortcut/123-456.png.
        // Without an iconFile, the icon is saved under the current time in milliseconds.
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "shortcut")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return if (iconFile != null) {
            val newFile = File(dir, iconFile!!.name)
            iconFile?.renameTo(newFile)
            newFile.absolutePath
        } else {
            val file = File(
                dir,
                "${System.currentTimeMillis()}.png"
            )
            ShareHelper.saveBitmap(icon, file)
            file.absolutePath
        }
    }

    fun hidePictureDialog() {
        if (pictureDialog != null) {
            pictureDialog?.dismiss()
        }
    }

    fun hideIconDialog() {
        if (iconDialog != null) {
            iconDialog?.dismiss()
        }
    }

    /**
     * Dialogs are created lazily once and reused for later shows.
     */
    fun showIconDialog() {
        if (iconDialog == null) {
            iconDialog = ConvertDialog(this)
        }
        iconDialog?.show()
    }
    fun showAdThenCreate() {
        // The analytics step is wrapped because recyclerView.adapter stays null until postOnLayout
        // runs, and casting null to MaskAdapter would throw.
        try {
            val map: MutableMap<String, Any?> = HashMap()
            map["Shape"] = (recyclerView.adapter as MaskAdapter).getSelectedName()
            Analytics.logEvent("CreateIcon", map)
        } catch (e: java.lang.Exception) {

        }

        if (isAdDisabled()) {
            createShortcut()
        } else {
            showIconDialog()
            val listener: AdLoadListener = object : AdLoadListener() {
                // A failed ad load does not block the user: after one second the dialog closes and
                // the shortcut is created anyway.
                override fun onLoadFail(e: java.lang.Exception) {
                    Log.e("AdLoader1", "onLoadFail ${e.message}")
                    e.printStackTrace()
                    DensityUtils.postDelayed(this@PreviewActivity, 1000L) {
                        hideIconDialog()
                        createShortcut()
                    }
                }

                override fun onAdClose(params: Any?) {
                    Log.e("AdLoader1", "onAdClose")
                    hideIconDialog()
                    // A close with null params creates nothing and shows the failure toast; any
                    // non-null value goes on to createShortcut.
                    if (params == null) {
                        Toast.makeText(
                            applicationContext,
                            R.string.add_shortcut_failed,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        createShortcut()
                    }
                }
            }
            adLoader.show(this, listener)
        }
    }

    fun showFaqDialog() {
        Analytics.logEvent("RemoveAdsBtnClick")
        if (faqDialog == null) {
            faqDialog = FaqDialog(this)
        }
        faqDialog?.show()
    }

    fun showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = LoadingDialog(this)
        }
        pictureDialog?.show()
    }

    fun updateSubmitButton() {
        btnSubmit.isEnabled = canSubmit()
    }

    /**
     * Views, listeners and the disabled submit state are set at once. The label, mask list and
     * pager wait for DensityUtils.postOnLayout, so until then appName is empty and the adapter is
     * null.
     */
    fun bindViews() {
        btnBack = findViewById(R.id.btnBack)
        btnSubmit = findViewById(R.id.btnSubmit)
        imgApp = findViewById(R.id.imgApp)
        ltIcon = findViewById(R.id.ltIcon)
        tvAppName = findViewById(R.id.tvAppName)
        recyclerView = findViewById(R.id.recyclerView)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        btnBack.setOnClickListener { onBackPressed() }
        btnSubmit.setOnClickListener { onAddClick() }
        // Submit stays disabled until a rename or a custom icon makes canSubmit true.
        btnSubmit.isEnabled = false
        imgApp.setImageDrawable(appInfo.getIcon(packageManager))
        ltIcon.setOnClickListener(this::changeName)
        DensityUtils.postOnLayout(this) {
            appName = appInfo.getLabel(packageManager).toString()
            tvAppName.text = appName
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = MaskAdapter(this, this)
            viewPager.adapter = MainPagerAdapter(supportFragmentManager)
            viewPager.offscreenPageLimit = 1
            tabLayout.setupWithViewPager(viewPager, false)
        }
        val container =
            findViewById<FrameLayout>(R.id.bannerContainer)
        // Ad-free users get the banner container hidden, and no banner is requested.
        if (BillingManager.isAdFree()) {
            DensityUtils.hide(container)
        } else {
            DensityUtils.show(container)
            BannerAds.showBanner(
                this,
                container,
                "ca-app-pub-0000000000000000/0000000000"
            )
        }
    }

    /**
     * Cancelling scope stops pending masking or download coroutines, so they cannot touch views
     * after the activity is destroyed.
     */
    override fun onDestroy() {
        unregisterInstallReceiver()
        if (::scope.isInitialized) scope.cancel()
        super.onDestroy()
    }
}
