/*
 * Shows a name-editing panel by adding an inflated layout to the activity's decor FrameLayout
 * instead of opening a separate dialog window. The constructor builds the view, makes taps on the
 * root and Back dismiss it, binds the field and buttons and pre-fills the text; show() then
 * attaches it on top. Any button click ends in dismiss(), which hides the keyboard before
 * detaching the view, and Submit first passes a non-empty name to the optional callback.
 */
package app.dialog

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.braranor.shortcut.R

class ChangeNameDialog(private val activity: Activity, private val callback: NameCallback?, text: CharSequence?) : View.OnClickListener {

    private val dialogView: View
    private lateinit var etName: EditText


    init {

        val container = activity.window.decorView as FrameLayout
        // Passing the container with attachToRoot false gives the root FrameLayout layout params
        // without adding it; show() does the attaching.
        dialogView = activity.layoutInflater.inflate(R.layout.dialog_change_name, container, false)
        dialogView.setOnClickListener { dismiss() }
        // Needed so requestFocus() in show() can focus the root and its key listener receives
        // Back.
        dialogView.isFocusableInTouchMode = true
        dialogView.setOnKeyListener { view, keyCode, keyEvent -> if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            return@setOnKeyListener true
        } else {
            return@setOnKeyListener false
        }}

        // Must come before setText, because etName is lateinit and assigned inside bindViews.
        bindViews(dialogView)

        etName.setText(text)
    }

    fun dismiss() {
        // The parent check makes dismiss() do nothing when the panel is not attached, so repeat
        // calls are harmless.
        if (dialogView.parent != null) {
            hideKeyboard(etName)
            (dialogView.parent as ViewGroup).removeView(dialogView)
        }
    }

    /**
     * Returns what hideSoftInputFromWindow reports, or false when the view is null.
     */
    fun hideKeyboard(view: View?): Boolean {
        var ret = false
        if (view != null) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            ret = imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        return ret
    }

    private fun bindViews(view: View) {
        etName = view.findViewById(R.id.etName)

        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener(this)
        view.findViewById<TextView>(R.id.btnSubmit).setOnClickListener(this)
    }

    fun show() {
        val decorView = activity.window.decorView as FrameLayout
        // Adding only when detached lets show() be called again without adding the same view
        // twice.
        if (dialogView.parent == null)
            decorView.addView(dialogView)
        dialogView.bringToFront()
        dialogView.requestFocus()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btnSubmit) {
            // An empty field skips the callback, but the panel is still dismissed below.
            if (etName.text.isNotEmpty()) {
                callback?.onNameSubmitted(etName.text)
            }
        }
        dismiss()
    }

    interface NameCallback {
        fun onNameSubmitted(name: CharSequence)
    }

}
