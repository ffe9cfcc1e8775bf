/*
 * Shows a star-rating panel over the activity by adding an inflated view to the window's decor
 * FrameLayout. Moving the rating bar shows a feedback field for ratings under five and hides it at
 * five. Done runs submit(), which logs lower ratings with their feedback as an analytics event and
 * sends five-star ratings to StoreOpener; Cancel and Done both then dismiss, hiding the keyboard
 * and detaching the view.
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
import android.widget.RatingBar
import android.widget.TextView
import util.Analytics
import app.shortcut.StoreOpener
import com.braranor.shortcut.R

class RatingDialog(private val activity: Activity) : View.OnClickListener {

    private val dialogView: View

    /**
     * Both lateinit fields are assigned by bindViews during init, so later calls can use them.
     */
    private lateinit var etRating: EditText
    private lateinit var ratingBar: RatingBar


    init {

        val container = activity.window.decorView as FrameLayout
        dialogView = activity.layoutInflater.inflate(R.layout.dialog_rating, container, false)
        dialogView.setOnClickListener { dismiss() }
        dialogView.isFocusableInTouchMode = true
        dialogView.setOnKeyListener { view, keyCode, keyEvent -> if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            return@setOnKeyListener true
        } else {
            return@setOnKeyListener false
        }}

        bindViews(dialogView)
    }

    fun dismiss() {
        if (dialogView.parent != null) {
            hideKeyboard(etRating)
            (dialogView.parent as ViewGroup).removeView(dialogView)
        }
    }

    fun hideKeyboard(view: View?): Boolean {
        var ret = false
        if (view != null) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            ret = imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        return ret
    }

    private fun bindViews(view: View) {
        etRating = view.findViewById(R.id.editText)
        // While the text field has focus, key events go to it rather than the root, so Back needs
        // its own listener here.
        etRating.setOnKeyListener { _, keyCode, _ -> if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            return@setOnKeyListener true
        } else {
            return@setOnKeyListener false
        }}
        ratingBar = view.findViewById(R.id.rating_bar)
        ratingBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            // The feedback field is only shown for ratings below five stars
            etRating.visibility = if (rating < 5.0f) View.VISIBLE else View.GONE
        }

        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener(this)
        view.findViewById<TextView>(R.id.btnDone).setOnClickListener(this)
    }

    fun show() {
        val decorView = activity.window.decorView as FrameLayout
        if (dialogView.parent == null)
            decorView.addView(dialogView)
        dialogView.bringToFront()
        dialogView.requestFocus()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btnDone) {
            submit()
        }
        dismiss()
    }

    fun submit() {
        val rating = ratingBar.rating
        // For example, 4.5 stars is logged with feedback, while exactly 5.0 opens the store and
        // logs nothing.
        if (rating < 5.0f) {
            val paramsMap = HashMap<String, String>()
            val feedback = etRating.text.toString().trim()
            // Trimmed input such as "  " is logged with a placeholder, so this event always
            // carries a feedback entry.
            if (feedback.isBlank()) {
                paramsMap["feedback"] = "No feedback"
            } else {
                paramsMap["feedback"] = feedback
            }
            Analytics.logEvent("UserRating", paramsMap)
        } else {
            StoreOpener.openStore(activity)
        }
    }



}
