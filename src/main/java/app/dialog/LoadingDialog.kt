/*
 * Shows a blocking loading overlay by adding an inflated layout to the activity's decor
 * FrameLayout in show and removing it in dismiss. Taps on it are consumed and ignored, while the
 * back key dismisses it.
 */
package app.dialog

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.braranor.shortcut.R

class LoadingDialog(val activity: Activity) {

    private val rootView: View

    init {
        val decorView: FrameLayout = activity.window.decorView as FrameLayout
        rootView = activity.layoutInflater.inflate(R.layout.dialog_loading, decorView, false)
        rootView.setOnClickListener(::onRootClick)

        rootView.isFocusableInTouchMode = true
        rootView.setOnKeyListener(::handleBackKey)
    }

    /**
     * Doing nothing on click still marks the root clickable, which keeps touches from reaching the
     * content below.
     */
    private fun onRootClick(v: View?) {
        // do nothing
    }

    private fun handleBackKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return if (KeyEvent.KEYCODE_BACK == keyCode) {
            dismiss()
            true
        } else {
            false
        }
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
        rootView.bringToFront()
        rootView.requestFocus() // KeyEvent
    }

}
