/*
 * Shows one fixed help page in a WebView beneath a toolbar whose only action is going back.
 * configureWebView runs before loadUrl so that its settings and link handling already apply to the
 * first load. Links that stay on the help site open inside the view, and other links are handed to
 * an external app. The back key walks the WebView history before it closes the activity, and every
 * onResume reloads the page.
 */
package com.braranor.shortcut.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.braranor.shortcut.R

class FaqActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var webView: WebView

    /**
     * The up arrow closes the activity at once, whereas the back key steps back through the
     * WebView history first.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        // Views
        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.webView)

        // Settings
        setSupportActionBar(toolbar)

        //noinspection ConstantConditions
        supportActionBar?.title = ""

        //noinspection ConstantConditions
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Has to run before loadUrl below, or the first page would load without these settings and
        // without the link handler.
        configureWebView()

        //加载需要显示的网页
        webView.loadUrl("https://help.example/faq/common-problem.html")
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView() {
        webView.settings.run {
            javaScriptEnabled = true
            setJavaScriptCanOpenWindowsAutomatically(true)
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT //缓存模式
            domStorageEnabled = true //开启DOM storage API 功能
            supportMultipleWindows()
            allowContentAccess = true
            //自适应屏幕
            useWideViewPort = true
            loadWithOverviewMode = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            saveFormData = true
            setGeolocationEnabled(true)
            setLoadsImagesAutomatically(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // A request with no URL counts as leaving the help site. When no app accepts the
            // ACTION_VIEW intent, the exception is swallowed and the link falls through to the
            // default handling.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                // Links outside the help site are handed to an external app
                val isHelpPage = request.url?.toString()?.run {
                    startsWith("https://help.example")
                } ?: false

                if (!isHelpPage) {
                    //intent是隐式意图，表示android系统可以根据条件来匹配当前手机可以打开的应用，展示给用户选择打开的应用
                    //设置隐式意图，打开系统默认的浏览器
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        startActivity(intent)
                        return true
                    } catch (ignored: Exception) {}
                }
                // The base WebViewClient returns false here, so the WebView loads the link itself.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else super.onBackPressed()
    }

    public override fun onResume() {
        super.onResume()
        // Also fires on the first resume right after onCreate has started the load, so every
        // return to the foreground fetches the page again.
        webView.reload()
    }
}
