package utils

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.RecyclerView

object DensityUtils {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }

    /** Renders the drawable into a new w x h bitmap; the drawable's own bounds are kept. */
    fun drawableToBitmap(drawable: Drawable, w: Int, h: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val bounds = drawable.copyBounds()
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(bitmap))
        drawable.bounds = bounds
        return bitmap
    }

    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /** Runs the block on the main thread after the delay, unless the activity is finishing by then. */
    fun postDelayed(activity: Activity, millis: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({ if (!activity.isFinishing) block() }, millis)
    }

    /** Runs the block once the activity's views are laid out (at once if they already are). */
    fun postOnLayout(activity: Activity, block: () -> Unit) {
        activity.window.decorView.doOnLayout { block() }
    }

    /** The empty view shows while the adapter has no items and the list while it has some. */
    fun bindEmptyView(adapter: RecyclerView.Adapter<*>, recyclerView: RecyclerView, emptyView: View) {
        val update = {
            val empty = adapter.itemCount == 0
            emptyView.visibility = if (empty) View.VISIBLE else View.GONE
            recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        }
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = update()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = update()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = update()
        })
        update()
    }

    fun runOnActivity(activity: Activity, block: () -> Unit) {
        activity.runOnUiThread { block() }
    }
}
