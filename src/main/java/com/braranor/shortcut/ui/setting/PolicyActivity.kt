/*
 * Shows the bundled user agreement. It sets up a toolbar with no title and an up arrow, then loads
 * an HTML file from the app's assets into a WebView.
 */
package com.braranor.shortcut.ui.setting

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar

import com.braranor.shortcut.R

import base.BaseActivity

class PolicyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        initViews()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = findViewById<WebView>(R.id.webView)
        webView.loadUrl("file:///android_asset/user_agreement.html")

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
