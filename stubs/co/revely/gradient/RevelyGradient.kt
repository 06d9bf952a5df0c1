// Stand-in for the co.revely.gradient library: puts a linear colour gradient behind a view.
package co.revely.gradient

import android.view.View
import co.revely.gradient.drawables.Gradient

class RevelyGradient(type: Gradient.Type) {
    val gradient = Gradient(type)

    fun angle(angle: Float): RevelyGradient {
        gradient.angle = angle
        return this
    }

    fun colors(colors: IntArray): RevelyGradient {
        gradient.colors = colors
        return this
    }

    fun onBackgroundOf(view: View) {
        gradient.rebuild()
        view.background = gradient.drawable
    }
}
