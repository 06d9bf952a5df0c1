// Stand-in for com.kekstudio.dachshundtablayout: material's TabLayout with a replaceable selection indicator.
package com.kekstudio.dachshundtablayout

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout
import com.kekstudio.dachshundtablayout.indicators.LineMoveIndicator

class DachshundTabLayout(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs) {
    fun setAnimatedIndicator(indicator: LineMoveIndicator) {
        setSelectedTabIndicator(indicator.drawable)
    }
}
