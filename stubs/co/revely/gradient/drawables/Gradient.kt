// Stand-in for the co.revely.gradient library's Gradient: a linear gradient at an angle in given colours.
package co.revely.gradient.drawables

import android.graphics.drawable.GradientDrawable
import kotlin.math.roundToInt

class Gradient(val type: Type) {
    enum class Type { LINEAR }

    var angle = 0f
    var colors = intArrayOf()
    val drawable = GradientDrawable()

    /**
     * Applies angle and colors. The angle counts counter-clockwise from left-to-right, in steps
     * of 45 degrees: 90 runs bottom to top.
     */
    fun rebuild() {
        val steps = arrayOf(
            GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.BL_TR,
            GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.BR_TL,
            GradientDrawable.Orientation.RIGHT_LEFT, GradientDrawable.Orientation.TR_BL,
            GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.TL_BR
        )
        drawable.orientation = steps[Math.floorMod((angle / 45).roundToInt(), 8)]
        drawable.colors = colors
    }
}
