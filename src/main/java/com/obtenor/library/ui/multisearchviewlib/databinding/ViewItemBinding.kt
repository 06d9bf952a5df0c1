// Hand-written in place of the generated data binding for view_item.xml.
package com.obtenor.library.ui.multisearchviewlib.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.solvonix.dealert.R

class ViewItemBinding(val mRoot: View, val editTextSearch: EditText) {
  companion object {
    /**
     * Inflates view_item with the parent's layout params but unattached, so the caller adds mRoot
     * itself. The layout must contain the EditText edit_text_search.
     */
    fun inflate(inflater: LayoutInflater, parent: ViewGroup): ViewItemBinding {
      val root = inflater.inflate(R.layout.view_item, parent, false)
      return ViewItemBinding(root, root.findViewById(R.id.edit_text_search))
    }
  }
}
