// Hand-written in place of the generated data binding for view_multi_search_container.xml.
package com.obtenor.library.ui.multisearchviewlib.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import com.solvonix.dealert.R

class ViewMultiSearchContainerBinding(val layoutItemContainer: LinearLayout) {
  companion object {
    /**
     * Attaches the layout straight into parent, then searches parent's whole subtree, so the first
     * view found with layout_item_container is the one used.
     */
    fun inflate(inflater: LayoutInflater, parent: ViewGroup): ViewMultiSearchContainerBinding {
      inflater.inflate(R.layout.view_multi_search_container, parent, true)
      return ViewMultiSearchContainerBinding(parent.findViewById(R.id.layout_item_container))
    }
  }
}
