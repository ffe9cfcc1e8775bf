// Stand-in for the colour picker library's dialog builder (the library is not served), written from
// TextPicActivity's calls: an AlertDialog holding a ColorPickerView whose positive button hands the
// picked colour to its listener.
package colorpicker

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color

/** Told the colour last picked and every colour picked (here only that one). */
fun interface ColorPickerClickListener {
    fun onClick(dialog: DialogInterface?, lastSelectedColor: Int, allColors: Array<Int?>?)
}

class ColorPickerDialogBuilder private constructor(private val context: Context) {

    private val builder = AlertDialog.Builder(context)
    private var initialColor = Color.WHITE
    private var lightnessSlider = false
    private var wheelType = ColorPickerView.WHEEL_TYPE.FLOWER
    private var density = 10
    private var positiveText = 0
    private var positiveListener: ColorPickerClickListener? = null

    fun setTitle(titleId: Int): ColorPickerDialogBuilder = apply { builder.setTitle(titleId) }

    fun initialColor(color: Int): ColorPickerDialogBuilder = apply { initialColor = color }

    /** Adds a slider under the swatches that sets the lightness of the picked colour. */
    fun lightnessSlider(): ColorPickerDialogBuilder = apply { lightnessSlider = true }

    fun wheelType(type: ColorPickerView.WHEEL_TYPE): ColorPickerDialogBuilder = apply { wheelType = type }

    /** The number of swatches in each row. */
    fun density(density: Int): ColorPickerDialogBuilder = apply { this.density = density }

    fun setPositiveButton(textId: Int, listener: ColorPickerClickListener): ColorPickerDialogBuilder = apply {
        positiveText = textId
        positiveListener = listener
    }

    fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener): ColorPickerDialogBuilder =
        apply { builder.setNegativeButton(textId, listener) }

    fun build(): AlertDialog {
        val picker = ColorPickerView(context, initialColor, wheelType, density, lightnessSlider)
        builder.setView(picker)
        positiveListener?.let { listener ->
            builder.setPositiveButton(positiveText) { dialog, _ ->
                listener.onClick(dialog, picker.selectedColor, arrayOf<Int?>(picker.selectedColor))
            }
        }
        return builder.create()
    }

    companion object {
        @JvmStatic
        fun with(context: Context): ColorPickerDialogBuilder = ColorPickerDialogBuilder(context)
    }
}
