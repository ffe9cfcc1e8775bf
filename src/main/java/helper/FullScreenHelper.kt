package helper

import android.app.Activity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Hides the system bars for a fullscreen view and shows them again. */
class FullScreenHelper(activity: Activity) {
    private val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)

    fun enter() {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun exit() {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
