// Stand-in for the colour picker library's picker view (the library is not served): rows of colour
// swatches (the hues, then white to black) and, when asked for, a lightness slider; the colour last
// picked is shown in a preview bar and kept in selectedColor.
package colorpicker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import kotlin.math.roundToInt

class ColorPickerView(
    context: Context,
    initialColor: Int,
    wheelType: WHEEL_TYPE,
    density: Int,
    lightnessSlider: Boolean
) : LinearLayout(context) {

    /** How the swatches are drawn: FLOWER draws each as a round petal. */
    enum class WHEEL_TYPE { FLOWER }

    var selectedColor: Int = initialColor
        private set

    private val preview = View(context)
    private val slider: SeekBar? = if (lightnessSlider) SeekBar(context) else null
    private val hsv = FloatArray(3)

    init {
        orientation = VERTICAL
        setPadding(dp(16), dp(8), dp(16), 0)
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
        val count = density.coerceAtLeast(2)
        addView(swatchRow(wheelType, count) { i -> Color.HSVToColor(floatArrayOf(i * 360f / count, 1f, 1f)) })
        addView(swatchRow(wheelType, count) { i -> Color.HSVToColor(floatArrayOf(0f, 0f, 1f - i / (count - 1f))) })
        slider?.let { bar ->
            bar.max = 100
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The slider changes the lightness of the swatch last picked.
                    if (fromUser) show(Color.HSVToColor(floatArrayOf(hsv[0], hsv[1], progress / 100f)))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        pick(initialColor)
    }

    /** Picks a colour as a swatch tap does: it becomes the selection and the slider's base. */
    fun pick(color: Int) {
        Color.colorToHSV(color, hsv)
        slider?.progress = (hsv[2] * 100).roundToInt()
        show(color)
    }

    private fun show(color: Int) {
        selectedColor = color
        preview.setBackgroundColor(color)
    }

    private fun swatchRow(wheelType: WHEEL_TYPE, count: Int, colorAt: (Int) -> Int): LinearLayout {
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.setPadding(0, dp(8), 0, 0)
        for (i in 0 until count) {
            val color = colorAt(i)
            val swatch = View(context)
            swatch.background = GradientDrawable().apply {
                shape = when (wheelType) {
                    WHEEL_TYPE.FLOWER -> GradientDrawable.OVAL
                }
                setColor(color)
                setStroke(dp(1), Color.LTGRAY)
            }
            swatch.setOnClickListener { pick(color) }
            val params = LayoutParams(0, dp(24), 1f)
            params.setMargins(dp(2), 0, dp(2), 0)
            row.addView(swatch, params)
        }
        return row
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
