/*
 * Hosts the tab row and wires its two buttons: the close button inside this layout removes the
 * selected tab, and a search button found in the parent adds a new one. A listener given to
 * setSearchViewListener is only stored on the row, which invokes it.
 */
package com.obtenor.library.ui.multisearchviewlib

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.solvonix.dealert.R

class MultiSearchView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

  interface MultiSearchViewListener {
    fun onTextChanged(index: Int, s: CharSequence)
    fun onSearchComplete(index: Int, s: CharSequence)
    fun onSearchItemRemoved(index: Int)
    fun onItemSelected(index: Int, s: CharSequence)
    fun onSearchStarted()
  }

  private val container: MultiSearchContainerView

  init {
    LayoutInflater.from(context).inflate(R.layout.view_multi_search, this, true)
    container = findViewById(R.id.search_container)
    findViewById<View>(R.id.search_close_button).setOnClickListener { container.removeSelectedTab() }
  }

  // The search button stands beside this view in its parent, so that it stays seen while this view
  // is see-through between searches.
  override fun onAttachedToWindow() {
    // The parent must already be set and must hold search_search_button, so the lookup waits until
    // attachment; until then the button starts no search.
    super.onAttachedToWindow()
    (parent as View).findViewById<View>(R.id.search_search_button).setOnClickListener { container.search() }
  }

  fun setSearchViewListener(multiSearchViewListener: MultiSearchViewListener) {
    container.multiSearchViewListener = multiSearchViewListener
  }
}
