/*
 * Lists apps in a four-column grid backed by ApkAdapter, with search, sort, menu, remove-ads and
 * banner controls, and sends the tapped app to PreviewActivity. It runs either as a widget
 * configuration screen, when started with ACTION_APPWIDGET_CONFIGURE, or normally; handleIntent
 * sets isWidgetConfig and appWidgetId, which decide what happens to the preview's result. When the
 * preview returns RESULT_OK for request 194, widget mode saves the chosen shortcut, refreshes the
 * widget and returns its id, while normal mode passes the preview's data straight back to its
 * caller. The activity finishes after either path.
 */
package com.braranor.shortcut.ui.main

import ads.mediation.RewardedAdManager
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attribution.InstallReferrerTracker
import app.billing.BillingManager
import app.dialog.MainMenuPopup
import app.dialog.RemoveAdsDialog
import app.dialog.SortMenuClickListener
import app.shortcut.ShortcutHelper
import app.shortcut.StoreOpener
import appinfo.AppEntry
import com.google.android.material.appbar.AppBarLayout
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.FaqActivity
import com.braranor.shortcut.ui.PreviewActivity
import widget.WidgetUpdater
import util.Analytics
import java.net.URLEncoder
import java.util.HashMap
import startup.hooks.InAppBilling
import startup.hooks.InAppUpdate
import base.BaseActivity
import utils.DensityUtils
import banner.UmeBanner
import kotlinx.coroutines.cancel

class MainActivity : BaseActivity(), SortMenuClickListener.SortListener {

    /**
     * True only after a configure intent arrives; it is cleared by handleWidgetResult or by any
     * later intent that is not a configure intent.
     */
    private var isWidgetConfig: Boolean = false
    /**
     * Stays 0 until a configure intent supplies extras; a missing id extra yields
     * INVALID_APPWIDGET_ID, which handleWidgetResult refuses to save under.
     */
    private var appWidgetId: Int = 0
        
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: ApkAdapter
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var titleTv: TextView
    private lateinit var tvSort: TextView
    private lateinit var tvCount: TextView
    private lateinit var menuMore: ImageView
    private lateinit var menuFaq: ImageView
    private lateinit var etName: EditText
    private lateinit var imgSearch: ImageView
    private lateinit var btnRemoveAds: ImageView

    private lateinit var umeBanner: UmeBanner

    override fun onCreate(savedInstanceState: Bundle?) {
        InAppUpdate.process(this)
        InAppBilling.init(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initViews()
        handleIntent()
        InstallReferrerTracker.start(this)
        StoreOpener.attach(this)
        // Skipped when the activity is recreated from saved state.
        if(savedInstanceState == null) {
            handleDefaultIntent(intent)
        }
    }

    override fun onDestroy() {
        StoreOpener.detach()
        // Cancelling the adapter's coroutine scope stops work launched in it from outliving the
        // activity.
        mAdapter.scope.cancel()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // handleIntent and openPreview read the activity's intent property, so it must be replaced
        // before they run.
        setIntent(intent)
        handleIntent()
    }
    private fun handleIntent(){
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE) {
            // The result is set to cancelled up front, so leaving configuration without choosing
            // an app reports a cancel to the launcher.
            setResult(RESULT_CANCELED)
            isWidgetConfig = true
            val extras = intent.extras
            if (extras != null) {
                appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
            }
        } else {
            isWidgetConfig = false
            handleDefaultIntent(intent)
        }
    }

    fun handleDefaultIntent(intent: Intent){
    }

    // Stores the chosen shortcut for the widget being configured and returns it to the launcher
    private fun handleWidgetResult(intent: Intent) {
        val packageName = intent.getStringExtra("WidgetPackage")
        val iconPath = intent.getStringExtra("WidgetIconPath")
        val title = intent.getStringExtra("WidgetTitle")
        // Nothing is saved unless both the package and the icon path are non-blank and the widget
        // id is valid.
        if (!packageName.isNullOrBlank() && !iconPath.isNullOrBlank()) {
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The three fields are joined with ';' into one string, and the title is
                // URL-encoded so a ';' inside it cannot split the fields, e.g. title "A;B" is
                // stored as "A%3BB" and "My App" as "My+App".
                ShortcutHelper.saveWidgetText(this, appWidgetId, packageName + ";" + iconPath + ";" + URLEncoder.encode(title, "utf-8"))
                val appWidgetManager = AppWidgetManager.getInstance(this)
                WidgetUpdater.updateWidget(this, appWidgetManager, appWidgetId)
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                setResult(RESULT_OK, resultValue)
            }
        }
        // The flag is cleared even when nothing was saved, because onActivityResult finishes the
        // activity right after this call.
        isWidgetConfig = false
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        appBarLayout = findViewById(R.id.appBarLayout)
        titleTv = findViewById(R.id.titleTv)
        tvSort = findViewById(R.id.tvSort)
        tvCount = findViewById(R.id.tvCount)
        menuMore = findViewById(R.id.menuMore)
        menuFaq = findViewById(R.id.menuFaq)
        etName = findViewById(R.id.etName)
        imgSearch = findViewById(R.id.imgSearch)
        btnRemoveAds = findViewById(R.id.btnRemoveAds)

        umeBanner = UmeBanner(findViewById(R.id.umeAdContainer))

        mAdapter = ApkAdapter(this)
        val wrapGridLayoutManager = WrapGridLayoutManager(this, 4)
        // Span sizes for each position come from the adapter rather than a fixed one column per
        // item.
        wrapGridLayoutManager.spanSizeLookup = mAdapter.createSpanSizeLookup()
        recyclerView.layoutManager = wrapGridLayoutManager
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = mAdapter

        appBarLayout.addOnOffsetChangedListener(AppBarStateListener(titleTv))
        tvSort.setOnClickListener(::onSortClick)
        menuMore.setOnClickListener(::onMoreMenuClick)
        menuFaq.setOnClickListener {
            startActivity(Intent(this, FaqActivity::class.java))
        }
        // The keyboard's search action runs the same filtering as the search icon; returning true
        // consumes the action, and other actions fall through to default handling.
        etName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchClick(etName)
                true
            } else {
                false
            }
        }
        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field resets the list to an empty query at once, while non-empty
                // text filters only on the search action or an icon tap.
                if ((s?.length?:0) < 1) {
                    mAdapter.filter(this@MainActivity, "")
                }
            }
        })
        imgSearch.setOnClickListener(::onSearchClick)
        btnRemoveAds.setOnClickListener {
            showRemoveAds()
        }

        val adMobBanner = findViewById<FrameLayout>(R.id.bannerContainer)
        // Ad-free users lose both the banner container and the remove-ads button; everyone else
        // gets the container shown and a banner requested.
        if (BillingManager.isAdFree()) {
            DensityUtils.hide(adMobBanner)
            DensityUtils.hide(btnRemoveAds)
        } else {
            DensityUtils.show(adMobBanner)
            RewardedAdManager.BannerAds.showBanner(this, adMobBanner, "ca-app-pub-0000000000000000/0000000002")
        }
    }

    fun openPreview(appInfo: AppEntry, appImg: View) {
        val intent = Intent(this, PreviewActivity::class.java)
        // Copying the action lets PreviewActivity see how this activity was started, and it is
        // also checked below for the analytics event.
        intent.action = getIntent().action
        intent.putExtra("AppInfo", appInfo.getInfo())
        if (intent.action  == Intent.ACTION_CREATE_SHORTCUT) {
            Analytics.logEvent("CreateFromWidget")
        }

        // The shared-element name "AppImg" must match the transition name of the matching view in
        // PreviewActivity for the image animation to run.
        val options = ActivityOptions.makeSceneTransitionAnimation(this, appImg, "AppImg")
        val bundle = options.toBundle()
        // Request code 194 is the value onActivityResult checks before acting on the result.
        startActivityForResult(intent, 194, bundle)
    }

    fun updateCount(count: Int) {
        // A count of 12 displays "12 icons in total", and the sort label is shown only once a
        // count has been reported.
        tvCount.text = count.toString() + " icons in total"
        DensityUtils.show(tvSort)
    }

    private var removeAdsDialog: RemoveAdsDialog? = null
    fun showRemoveAds() {
        Analytics.logEvent("RemoveAdsBtnClick")
        // Each tap gets a fresh dialog bound to this activity.
        removeAdsDialog = RemoveAdsDialog(this)
        removeAdsDialog?.show()
    }

    fun onSearchClick(view: View) {
        mAdapter.filter(this, etName.text.toString().trim())
        Analytics.logEvent("SearchApp")
    }

    fun onMoreMenuClick(view: View) {
        MainMenuPopup().showMenu(this, view)
    }

    fun onSortClick(view: View) {
        SortMenuClickListener(mAdapter, this).showSortMenu(this, view)
    }

    override fun onSortChanged(type: ApkAdapter.SortType) {
        // Each sort type maps to a distinct pair of activated and selected flags: date sets only
        // activated, letter sets only selected, and any other type clears both.
        when (type) {
            ApkAdapter.SortType.BY_DATE -> {
                tvSort.isActivated = true
                tvSort.isSelected = false
                tvSort.text = getText(R.string.sort_by_time)
            }
            ApkAdapter.SortType.BY_LETTER -> {
                tvSort.isActivated = false
                tvSort.isSelected = true
                tvSort.text = getText(R.string.sort_by_letter)
            }
            else -> {
                tvSort.isActivated = false
                tvSort.isSelected = false
                tvSort.text = getText(R.string.sort_by_default)
            }
        }
        // The event records the enum name, e.g. "BY_LETTER".
        val params = HashMap<String, String>()
        params["type"] = type.name
        Analytics.logEvent("SortApp", params)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled preview, a missing result intent or another request code leaves this screen
        // open.
        if (requestCode == 194 && resultCode == RESULT_OK && data != null) {
            if (isWidgetConfig) {
                handleWidgetResult(data)
            } else {
                // In normal mode the preview's result intent is returned unchanged as this
                // activity's result.
                setResult(RESULT_OK, data)
            }
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.sort_by_letter) {
            mAdapter.sort(this, ApkAdapter.SortType.BY_LETTER)
            return true
        }
        if (item.itemId == R.id.sort_by_Date) {
            mAdapter.sort(this, ApkAdapter.SortType.BY_DATE)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        umeBanner.refresh()
        // Every item is rebound on each resume, so the grid reflects state changed while another
        // screen was in front.
        mAdapter.notifyDataSetChanged()
    }

    companion object
}
