// Stand-in for the dachshund tab layout's LineMoveIndicator: a line with rounded ends under the selected tab.
package com.kekstudio.dachshundtablayout.indicators

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.kekstudio.dachshundtablayout.DachshundTabLayout

/** TabLayout tints the line with its indicator colour and moves it between tabs. */
class LineMoveIndicator(tabLayout: DachshundTabLayout) {
    val drawable = GradientDrawable()

    init {
        drawable.setColor(Color.BLACK)
        drawable.setSize(0, (3 * tabLayout.resources.displayMetrics.density).toInt())
    }

    /** [radius] in pixels. */
    fun setEdgeRadius(radius: Int) {
        drawable.cornerRadius = radius.toFloat()
    }
}
