/*
 * Shows a two-button panel over the activity by adding an inflated view to the window's decor
 * FrameLayout; tapping the root or pressing Back removes it. One button closes it and starts
 * FaqActivity, the other closes it and hands off to StoreOpener.openStore. show() and dismiss()
 * check the view's parent, so either can be called again.
 */
package app.dialog

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.shortcut.StoreOpener
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.FaqActivity

class PermissionFaqDialog(private val activity: Activity) {

    private val dialogView: View

    init {

        val container = activity.window.decorView as FrameLayout
        dialogView = activity.layoutInflater.inflate(R.layout.dialog_permission_faq, container, false)
        dialogView.setOnClickListener { dismiss() }
        dialogView.isFocusableInTouchMode = true
        dialogView.setOnKeyListener { _, keyCode, _ -> if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            return@setOnKeyListener true
        } else {
            return@setOnKeyListener false
        }}

        // Despite its id, this button does more than cancel: after closing the panel it opens the
        // FAQ screen.
        dialogView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dismiss()
            it.context.startActivity(Intent(it.context, FaqActivity::class.java))
        }
        dialogView.findViewById<TextView>(R.id.btnDone).setOnClickListener {
            dismiss()
            StoreOpener.openStore(it.context)
        }
    }

    fun dismiss() {
        if (dialogView.parent != null) {
            (dialogView.parent as ViewGroup).removeView(dialogView)
        }
    }

    fun show() {
        val decorView = activity.window.decorView as FrameLayout
        if (dialogView.parent == null)
            decorView.addView(dialogView)
        dialogView.bringToFront()
        dialogView.requestFocus()
    }
}
