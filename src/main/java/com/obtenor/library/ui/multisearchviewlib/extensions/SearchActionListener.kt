/*
 * Handles the keyboard's search action and runs the callback only when filter is true. It still
 * returns true when filter is false, so the action is consumed either way, and it passes every
 * other action on.
 */
package com.obtenor.library.ui.multisearchviewlib.extensions

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

internal class SearchActionListener(val filter: Boolean, val onSearchClicked: () -> Unit) : TextView.OnEditorActionListener {
  override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    when (actionId) {
      EditorInfo.IME_ACTION_SEARCH -> {
        if (filter) {
          onSearchClicked()
        }
        return true
      }
      else -> {
        return false
      }
    }
  }
}
