/*
 * Gives two of the TextWatcher callbacks empty bodies, so subclasses only have to implement
 * onTextChanged.
 */
package com.obtenor.library.ui.multisearchviewlib.helper

import android.text.Editable
import android.text.TextWatcher

/**
 * Text changed listener class
 */
internal abstract class SimpleTextWatcher : TextWatcher {
  override fun afterTextChanged(editable: Editable?) {

  }

  override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

  }

}
