/*
 * Builds an image from typed text and returns it to the caller. Text typed into the EditText is
 * mirrored into a TextView inside a CardView. The card background color and the text color come
 * from a color picker dialog and are saved in Prefs so the next launch restores them. The font is
 * chosen by starting TypefaceSelectActivity for a result and applying the choice in applyTypeface.
 * Done renders the card to a PNG in the external cache and finishes with RESULT_OK, passing the
 * file path in the "FilePath" extra.
 */
package com.braranor.shortcut.ui.textpic

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdSize
import com.braranor.shortcut.R

import ads.mediation.RewardedAdManager

import app.billing.BillingManager

import colorpicker.ColorPickerView

import colorpicker.ColorPickerDialogBuilder

import java.io.File

import util.Analytics
import util.Prefs
import util.ShareHelper

import androidx.core.view.drawToBitmap

import base.BaseActivity

class TextPicActivity : BaseActivity() {
    private lateinit var cardView: CardView
    private lateinit var btnFontBg: ImageView
    private lateinit var btnFontColor: ImageView
    private lateinit var btnDone: ImageView
    private lateinit var btnFontType: ImageView
    private lateinit var etContent: EditText
    private lateinit var contentText: TextView
    private lateinit var bottomAdContainer: FrameLayout

    /**
     * Holds the current card background color; it is loaded from Prefs, changed in onColorPicked
     * and given to the picker as its starting color.
     */
    private var fontBgColor: Int = 0
    /**
     * Holds the current text color; it is kept in the same way as fontBgColor.
     */
    private var fontForeColor: Int = 0
    /**
     * Matched in onActivityResult to recognise the font picker's result.
     */
    private val fontRequestCode = 210


    /**
     * Maps TF_TYPE to a font: 0, or a missing extra, gives default bold, 1 gives serif and 2 gives
     * monospace. Any other value, for example 5, loads a font file from the "FilePath" extra.
     */
    fun applyTypeface(data: Intent) {
        val type = data.getIntExtra(
            "TF_TYPE",
            0
        )
        when (type) {
            0 -> {
                contentText.setTypeface(Typeface.DEFAULT_BOLD)
            }
            1 -> {
                contentText.setTypeface(Typeface.SERIF)
            }
            2 -> {
                contentText.setTypeface(Typeface.MONOSPACE)
            }
            else -> {
                val tfPath = data.getStringExtra(
                    "FilePath"
                )
                // If the file cannot be turned into a typeface, the exception is caught and the
                // text keeps its previous font.
                try {
                    val tf =
                        Typeface.createFromFile(tfPath)
                    contentText.setTypeface(tf)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_pic)
        initViews()
    }

    /**
     * Must run after setContentView, because every findViewById here depends on the inflated
     * layout.
     */
    private fun initViews() {
        val btnSubmit = findViewById<TextView>(R.id.btnSubmit)
        btnFontBg = findViewById<ImageView>(R.id.btnFontBg)
        btnFontColor = findViewById<ImageView>(R.id.btnFontColor)
        btnFontType = findViewById<ImageView>(R.id.btnFontType)
        cardView = findViewById<CardView>(R.id.cardView)
        contentText = findViewById<TextView>(R.id.tvContent)
        etContent = findViewById<EditText>(R.id.etContent)
        btnDone = findViewById<ImageView>(R.id.btnDone)
        bottomAdContainer = findViewById<FrameLayout>(R.id.bottomAdContainer)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        btnFontBg.setOnClickListener { v -> onFontBgClick(v) }
        btnFontColor.setOnClickListener { v -> onFontColorClick(v) }

        // 初始化Font显示
        fontBgColor = Prefs.getInt(
            "KEY_FONT_BG",
            resources.getColor(R.color.colorPrimary)
        )
        // On first run nothing is stored, so the text color falls back to black, just as the
        // background falls back to colorPrimary.
        fontForeColor = Prefs.getInt(
            "KEY_FONT_FORE",
            resources.getColor(R.color.black)
        )
        // The same colors tint the two buttons, so each button previews the color it edits.
        cardView.setCardBackgroundColor(fontBgColor)
        contentText.setTextColor(fontForeColor)
        btnFontBg.imageTintList = ColorStateList.valueOf(fontBgColor)
        btnFontColor.imageTintList = ColorStateList.valueOf(fontForeColor)

        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
            }

            // Only this callback is used: every edit copies the whole text into the preview inside
            // the card.
            override fun afterTextChanged(editable: Editable?) {
                contentText.text = editable?.toString()
            }
        })

        btnDone.setOnClickListener { v -> onDoneClick(v) }

        // check Ads
        if (!BillingManager.isAdFree())
            // The banner is requested only for users who are not ad-free.
            RewardedAdManager.showBanner(
                this, bottomAdContainer,
               RewardedAdManager.getBannerUnitId(AdSize.SMART_BANNER)
            )
        // Places the cursor after any text the field already holds.
        etContent.setSelection(etContent.text.length)

        // select font
        btnFontType.setOnClickListener {
            Analytics.logEvent("ClickTtfBtn")
            startActivityForResult(
                Intent(this, TypefaceSelectActivity::class.java),
                fontRequestCode
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a missing result leaves the font unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == fontRequestCode && data != null) {
            applyTypeface(data)
        }
    }

    /**
     * Both color buttons share showColorPicker; the button passed in decides which color gets
     * updated.
     */
    private fun onFontBgClick(view: View) {
        showColorPicker(btnFontBg, fontBgColor)
    }

    private fun onFontColorClick(view: View) {
        showColorPicker(btnFontColor, fontForeColor)
    }

    private fun onDoneClick(view: View) {
        saveImageAndReturn()
    }

    private fun showColorPicker(view: View, currentColor: Int) {
        // The id is captured so the positive-button callback knows which button opened the dialog.
        val id = view.id
        ColorPickerDialogBuilder.with(this)
            .setTitle(R.string.choose_color)
            .initialColor(currentColor)
            .lightnessSlider()
            .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
            .density(12)
            .setPositiveButton(R.string.ok) {
                    // Only lastSelectedColor is used; the other arguments are passed on but not
                    // read.
                    dialog: DialogInterface?, lastSelectedColor: Int, allColors: Array<Int?>? ->
                onColorPicked(
                    id, dialog,
                    lastSelectedColor, allColors
                )
            }
            .setNegativeButton(R.string.cancel) {
                    dialog: DialogInterface?, which: Int ->
                onColorPickCancel(
                    dialog,
                    which
                )
            }
            .build()
            .show()
    }

    private fun onColorPicked(
        viewId: Int, dialog: DialogInterface?, color: Int,
        allColors: Array<Int?>?,
    ) {
        // Any id other than btnFontBg is treated as the text color button.
        if (viewId == R.id.btnFontBg) {
            fontBgColor = color
            // Saved at once, so the chosen color survives a restart; apply() writes in the
            // background.
            Prefs.get(this).edit().putInt("KEY_FONT_BG", color).apply()
            cardView.setCardBackgroundColor(fontBgColor)
            btnFontBg.imageTintList = ColorStateList.valueOf(fontBgColor)
        } else {
            fontForeColor = color
            Prefs.get(this).edit().putInt("KEY_FONT_FORE", color).apply()
            contentText.setTextColor(fontForeColor)
            btnFontColor.imageTintList = ColorStateList.valueOf(fontForeColor)
        }
    }

    /**
     * Cancelling keeps both colors unchanged.
     */
    private fun onColorPickCancel(dialog: DialogInterface?, which: Int) {
    }

    private fun saveImageAndReturn() {
        // Renders the card at its current laid-out size; RGB_565 drops the alpha channel, so any
        // transparent pixels are not kept as transparent.
        val bitmap: Bitmap? = cardView.drawToBitmap(Bitmap.Config.RGB_565)
        // The current time in milliseconds gives each save its own file name in the external cache
        // directory.
        val dstFile = File(externalCacheDir, "temp-${System.currentTimeMillis()}.png")
        ShareHelper.saveBitmap(bitmap, dstFile)
        val intent = Intent()
        // The caller reads the saved image's absolute path from the "FilePath" extra.
        intent.putExtra("FilePath", dstFile.getAbsolutePath())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
