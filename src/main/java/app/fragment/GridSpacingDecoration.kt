/*
 * Adds spacing around grid items and paints it. getItemOffsets reserves a bottom gap for every
 * item and a right gap for even positions, and onDraw fills a strip below and to the right of each
 * attached child with the paint's color. With the default transparent color, only the gaps show.
 */
package app.fragment

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(private val spacing: Int = 2, @ColorInt color: Int = Color.TRANSPARENT) : RecyclerView.ItemDecoration() {

	private val paint = Paint()

	init {
		paint.color = color
	}

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		val position = parent.getChildAdapterPosition(view)
		// odd positions get no right-hand spacing
		val end = if (position % 2 == 1) 0 else spacing

		// Rect.set(left, top, right, bottom) through Kotlin's index operator: left and top are 0,
		// right is end, and bottom is spacing. With spacing 10, position 2 gets right 10 and
		// position 3 gets right 0, both with bottom 10.
		outRect[0, 0, end] = spacing
	}

	override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		drawHorizontalDividers(canvas, parent)
		drawVerticalDividers(canvas, parent)
	}

	private fun drawHorizontalDividers(canvas: Canvas, parent: RecyclerView) {
		val childCount = parent.childCount

		for (i in 0 until childCount) {
			val child = parent.getChildAt(i)
			val params = child.layoutParams as RecyclerView.LayoutParams

			val start = child.left - params.leftMargin
			val end = child.right + params.rightMargin + spacing
			val top = child.bottom + params.bottomMargin
			val bottom = top + spacing

			canvas.drawRect(start.toFloat(), top.toFloat(), end.toFloat(), bottom.toFloat(), paint)
		}
	}

	private fun drawVerticalDividers(canvas: Canvas, parent: RecyclerView) {
		val childCount = parent.childCount

		for (i in 0 until childCount) {
			val child = parent.getChildAt(i)
			val params = child.layoutParams as RecyclerView.LayoutParams

			val top = child.top - params.topMargin
			val bottom = child.bottom + params.bottomMargin
			val left = child.right + params.rightMargin
			val right = left + spacing

			canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
		}
	}

}
