// Stand-in for com.bunk3r.spanez's click listener: told the clicked text.
package com.bunk3r.spanez.listeners

fun interface OnSpanClickListener {
    fun onSpanClick(content: String)
}
