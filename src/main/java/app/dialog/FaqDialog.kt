/*
 * Shows an overlay inflated into the activity's decor FrameLayout, attached in show and removed in
 * dismiss; both check the parent first, so it is attached at most once. Tapping the backdrop, the
 * cancel button or the back key dismisses it. The done button dismisses it and then starts
 * FaqActivity.
 */
package app.dialog

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.braranor.shortcut.R
import com.braranor.shortcut.ui.FaqActivity

class FaqDialog(val activity: Activity) {

    private val rootView: View

    init {
        val decorView: FrameLayout = activity.window.decorView as FrameLayout
        rootView = activity.layoutInflater.inflate(R.layout.dialog_faq, decorView, false)
        rootView.setOnClickListener(::onRootClick)
        // Being focusable in touch mode lets the requestFocus call in show give the root focus, so
        // its key listener receives the back key.
        rootView.isFocusableInTouchMode = true
        rootView.setOnKeyListener(::handleBackKey)

        rootView.findViewById<TextView>(R.id.btnCancel).setOnClickListener(::onCancelClick)
        rootView.findViewById<TextView>(R.id.btnDone).setOnClickListener(::onDoneClick)
    }

    private fun onRootClick(v: View?) {
        dismiss()
    }

    private fun handleBackKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return if (KeyEvent.KEYCODE_BACK == keyCode) {
            dismiss()
            true
        } else {
            false
        }
    }

    private fun onCancelClick(v: View?) {
        dismiss()
    }

    private fun onDoneClick(v: View) {
        dismiss()
        val context = v.context
        val intent = Intent(context, FaqActivity::class.java)
        context.startActivity(intent)
    }

    fun dismiss() {
        if (rootView.parent != null) {
            (rootView.parent as ViewGroup).removeView(rootView)
        }
    }

    fun show() {
        if (rootView.parent == null) {
            (activity.window.decorView as FrameLayout).addView(rootView)
        }
        // If the overlay is already attached, bringToFront moves it to the end of the decor's
        // children so it draws over any views added since.
        rootView.bringToFront()
        rootView.requestFocus() // KeyEvent
    }

}
