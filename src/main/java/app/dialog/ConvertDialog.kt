/*
 * Shows a full-window overlay with a percentage label by inflating a layout into the activity's
 * decor FrameLayout, attaching it in show and detaching it in dismiss. While it is shown, a ticker
 * posted on the label raises the percentage in random steps until it reaches 46. dismiss cancels
 * any pending tick before detaching. The back key also dismisses the overlay, and taps on it are
 * swallowed.
 */
package app.dialog

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.braranor.shortcut.R
import kotlin.random.Random

class ConvertDialog(val activity: Activity) {

    private val rootView: View
    private val progressText: TextView?

    private val progressRunnable: Runnable

    private var progress: Int = 0

    init {
        val decorView: FrameLayout = activity.window.decorView as FrameLayout
        rootView = activity.layoutInflater.inflate(R.layout.dialog_icon_convert, decorView, false)
        progressText = rootView.findViewById(R.id.tvProgress)
        // The empty click handler still makes the root clickable, so taps are consumed here
        // instead of reaching views below.
        rootView.setOnClickListener(::onRootClick)

        rootView.isFocusableInTouchMode = true
        rootView.setOnKeyListener(::handleBackKey)

        progressRunnable = ProgressTicker()
    }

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
        progressText?.removeCallbacks(progressRunnable)
        if (rootView.parent != null) {
            (rootView.parent as ViewGroup).removeView(rootView)
        }
    }

    fun show() {
        progress = 0
        progressText?.text = "$progress%"
        if (rootView.parent == null) {
            (activity.window.decorView as FrameLayout).addView(rootView)
        }
        rootView.bringToFront()
        rootView.requestFocus() // KeyEvent

        progressText?.postDelayed(progressRunnable, 500)
    }

    inner class ProgressTicker : Runnable {
        override fun run() {
            // nextInt(10) adds 0 to 9 per tick. From 40, a step of 9 gives 49, which the next line
            // caps to 46, and the ticker then stops reposting itself.
            progress += Random(System.currentTimeMillis()).nextInt(10)
            progress = progress.coerceAtMost(46)
            progressText?.text = "$progress%"
            if (progress < 46) {
                progressText?.postDelayed(progressRunnable, 200)
            }
        }
    }

}
