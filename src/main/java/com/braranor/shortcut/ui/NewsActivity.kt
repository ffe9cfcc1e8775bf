/*
 * Opens the http or https URL passed in the "KeyData" extra in a WebView. The title bar follows
 * the page: it shows the URL at first, then the host when a load starts, then the document title
 * once it arrives. An intent with no URL, a blank one, or a non-web URL finishes the activity
 * without loading anything. Fullscreen video is handled by placing the WebChromeClient's custom
 * view over the content frame and toggling FullScreenHelper. customView and customViewCallback
 * carry that state from the show call to the hide call.
 */
package com.braranor.shortcut.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.braranor.shortcut.R
import helper.FullScreenHelper

@Suppress("PrivatePropertyName")
class NewsActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var tvTitle: TextView
    private var keyData: String? = ""
    private lateinit var webView: WebView
    /**
     * Set together in onShowCustomView and cleared in onHideCustomView; a non-null customView
     * means a fullscreen view is currently attached.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private lateinit var fullScreenHelper: FullScreenHelper

    /**
     * Up goes back one step in the web history and finishes the activity only when there is no
     * history left.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
        return true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        fullScreenHelper = FullScreenHelper(this)

        // Views
        toolbar = findViewById(R.id.toolbar)

        // Settings
        setSupportActionBar(toolbar)

        //noinspection ConstantConditions
        supportActionBar?.title = ""

        //noinspection ConstantConditions
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tvTitle = findViewById(R.id.tvTitle)

        webView = findViewById(R.id.webView)
        // tvTitle is assigned before this call because both clients write to it from their
        // callbacks.
        configureWebView()

        keyData = intent.getStringExtra("KeyData")
        if (keyData == null || keyData!!.isBlank() || !isWebUrl(keyData!!)) {
            finish()
        } else {
            //加载需要显示的网页
            webView.loadUrl(keyData!!)
            tvTitle.text = keyData
        }
    }

    private fun isWebUrl(url: String): Boolean {
        val scheme = Uri.parse(url.trim()).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView() {
        webView.settings.run {
            javaScriptEnabled = true
            setJavaScriptCanOpenWindowsAutomatically(true)
            // Unlike FaqActivity, this view gets no file or content access, since it opens URLs
            // supplied by the caller.
            allowFileAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT //缓存模式
            domStorageEnabled = true //开启DOM storage API 功能
            supportMultipleWindows()
            allowContentAccess = false
            //自适应屏幕
            useWideViewPort = true
            loadWithOverviewMode = true
            // Pinch zoom is enabled, but the on-screen zoom buttons are hidden.
            setSupportZoom(true)
            displayZoomControls = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            saveFormData = true
            // A fixed user agent is sent with every request in place of the WebView default.
            val ua = "Mozilla/5.0 (Linux; U; Android 8.0.0; en-US; MHA-AL00 Build/HUAWEIMHA-AL00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/40.0.2214.89 UCBrowser/11.6.4.950 UWS/2.11.1.50 Mobile Safari/537.36 AliApp(DingTalk/4.5.8) com.alibaba.android.rimet/10380049 Channel/227200"
            userAgentString = ua
            setGeolocationEnabled(true)
            setLoadsImagesAutomatically(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                tvTitle.text = Uri.parse(url).host
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // The page title replaces the host that onPageStarted set.
                tvTitle.text = title
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback?) {
                // A second show request while one view is already up is refused by telling its
                // callback to hide at once, so at most one custom view is ever attached.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                customView = view
                customViewCallback = callback
                view.setBackgroundColor(Color.BLACK)
                // The view is added on top of the activity's content frame, and its black
                // background covers the page behind it.
                findViewById<FrameLayout>(android.R.id.content).addView(customView)
                customView?.bringToFront()
                fullScreenHelper.enter()
            }

            override fun onHideCustomView() {
                // This guard makes a hide call with no custom view showing do nothing.
                if (customView == null) {
                    return
                }

                customView?.visibility = View.GONE
                findViewById<FrameLayout>(android.R.id.content).removeView(customView)
                customView = null
                customViewCallback?.onCustomViewHidden()
                fullScreenHelper.exit()
            }
        }
    }
}
