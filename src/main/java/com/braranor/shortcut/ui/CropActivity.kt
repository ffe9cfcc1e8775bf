/*
 * Displays the crop layout and adds nothing beyond inflating it.
 */
package com.braranor.shortcut.ui

import android.os.Bundle
import com.braranor.shortcut.R
import base.BaseActivity

class CropActivity : BaseActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
    }
}
