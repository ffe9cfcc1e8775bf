/*
 * Lets the user choose a typeface and returns it to the caller as a TF_TYPE extra: 0 for default,
 * 1 for serif, 2 for monospace, or 3 with a FilePath to a picked font file. Built-in choices
 * finish straight from onClick. Picking a file opens a content chooser; onActivityResult copies
 * the file into the external cache on the IO dispatcher, checks that it loads as a typeface, then
 * sets the result on the UI thread.
 */
package com.braranor.shortcut.ui.textpic

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.billing.BillingManager
import com.braranor.shortcut.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import util.Analytics
import ads.mediation.RewardedAdManager
import base.BaseActivity

class TypefaceSelectActivity : BaseActivity(), View.OnClickListener {
    // Request code for picking a font file
    private val requestCode = 197

    private lateinit var toolbar: Toolbar
    private lateinit var serifView: TextView
    private lateinit var monospaceView: TextView
    private lateinit var defaultView: TextView
    private lateinit var pickView: TextView
    private lateinit var adContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_typeface_select)
        initViews()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        defaultView = findViewById(R.id.defTF)
        serifView = findViewById(R.id.serifTF)
        monospaceView = findViewById(R.id.monospaceTF)
        pickView = findViewById(R.id.pickTtf)
        adContainer = findViewById(R.id.bottomAdContainer)

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        serifView.setOnClickListener(this)
        monospaceView.setOnClickListener(this)
        defaultView.setOnClickListener(this)
        pickView.setOnClickListener(this)
        serifView.typeface = Typeface.SERIF
        monospaceView.typeface = Typeface.MONOSPACE
        // The banner goes into the bottom container only when BillingManager.isAdFree() is false.
        if (!BillingManager.isAdFree()) {
            RewardedAdManager.showSmartBanner(this, adContainer, RewardedAdManager.getBannerUnitId())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, cancellations, missing intents and intents without a Uri are
        // ignored.
        if (requestCode == this.requestCode && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            // A null file shows a toast and keeps the activity open for another pick. Otherwise
            // the chooser's own Intent is reused as the result, with TF_TYPE 3 and the cached
            // file's absolute path added.
            fun showResult(file: File?) {
                if (file == null) {
                    Toast.makeText(
                        applicationContext,
                        R.string.typeface_tips,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Analytics.logEvent("PickTtfFile")
                    data.putExtra(
                        "TF_TYPE",
                        3
                    )
                    data.putExtra(
                        "FilePath",
                        file.absolutePath
                    )
                    setResult(RESULT_OK, data)
                    finish()
                }
            }

            // GlobalScope is not tied to this activity's lifecycle. The result is posted back
            // through runOnUiThread because the toast, setResult and finish are UI work.
            GlobalScope.launch {
                val file = withContext(Dispatchers.IO) {
                    copyToCache(uri)
                }
                runOnUiThread {
                    showResult(file)
                }
            }
        }
    }

    // Copies the picked file into the cache; returns null if it is not a usable typeface
    private fun copyToCache(uri: Uri): File? {
        return try {
            // The name comes from the Uri's hash, so picking the same Uri again overwrites the
            // same cache file.
            val file = File(externalCacheDir, "temp-${uri.hashCode()}")
            // If the resolver gives no stream, ins is null and copyTo is skipped, so an empty file
            // goes on to the typeface check.
            contentResolver.openInputStream(uri).use { ins ->
                FileOutputStream(file).use { outs -> ins?.copyTo(outs) }
            }
            val tf = Typeface.createFromFile(file)
            // A result equal to Typeface.DEFAULT counts as a failed load: the copy is deleted, and
            // null makes showResult show the toast.
            if (tf == Typeface.DEFAULT) {
                file.delete()
                return null
            }
            file
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.serifTF -> {
                val data = Intent()
                data.putExtra("TF_TYPE", 1)
                setResult(RESULT_OK, data)
                finish()
            }
            R.id.monospaceTF -> {
                val data = Intent()
                data.putExtra("TF_TYPE", 2)
                setResult(RESULT_OK, data)
                finish()
            }
            R.id.pickTtf -> {
                val intent = Intent()
                intent.type = "*/*"
                intent.action = Intent.ACTION_GET_CONTENT
                startActivityForResult(
                    Intent.createChooser(
                        intent,
                        getString(R.string.pick_ttf)
                    ), requestCode
                )
            }
            else -> {
                // Any other clicked view, including the default option, returns TF_TYPE 0.
                val data = Intent()
                data.putExtra("TF_TYPE", 0)
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }
}
