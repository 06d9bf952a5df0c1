// Stand-in for com.bunk3r.spanez: sets a TextView's text with styled and clickable words.
package com.bunk3r.spanez

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.bunk3r.spanez.listeners.OnSpanClickListener
import com.bunk3r.spanez.locators.Word

class SpanEZ private constructor(private val view: TextView) {
    private var content = SpannableString("")

    fun withContent(text: String): SpanEZ {
        content = SpannableString(text)
        return this
    }

    /** [style] is a Typeface style such as Typeface.BOLD. */
    fun style(word: Word, style: Int): SpanEZ = span(word, StyleSpan(style))

    fun clickable(word: Word, listener: OnSpanClickListener): SpanEZ = span(word, object : ClickableSpan() {
        override fun onClick(widget: View) = listener.onSpanClick(word.text)
    })

    fun apply() {
        view.text = content
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun span(word: Word, what: Any): SpanEZ {
        val start = content.indexOf(word.text, ignoreCase = word.ignoreCase)
        if (start >= 0) content.setSpan(what, start, start + word.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    companion object {
        @JvmStatic
        fun from(view: TextView) = SpanEZ(view)
    }
}
