/*
 * Keeps a horizontally scrolling row of search tabs, each holding an EditText, of which at most
 * one is selected. MultiSearchView calls search() to add and select a tab, and removeSelectedTab()
 * to fade the selected one out. Each tab reports its typing and its search action to
 * multiSearchViewListener, together with the tab's current position in the row. selectedTab is the
 * state the two entry points share: search() dims the previous tab first, and removal clears it.
 */
package com.obtenor.library.ui.multisearchviewlib

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.HorizontalScrollView

import com.obtenor.library.ui.multisearchviewlib.databinding.ViewItemBinding
import com.obtenor.library.ui.multisearchviewlib.databinding.ViewMultiSearchContainerBinding
import com.obtenor.library.ui.multisearchviewlib.extensions.EndAnimationListener
import com.obtenor.library.ui.multisearchviewlib.extensions.SearchActionListener
import com.obtenor.library.ui.multisearchviewlib.extensions.SearchTabClickListener
import com.obtenor.library.ui.multisearchviewlib.helper.SimpleTextWatcher

class MultiSearchContainerView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

  /**
   * Inflating attaches the layout to this view. layoutItemContainer is the row that every tab is
   * added to and indexed in.
   */
  val binding = ViewMultiSearchContainerBinding.inflate(LayoutInflater.from(context), this)
  var selectedTab: ViewItemBinding? = null
  var multiSearchViewListener: MultiSearchView.MultiSearchViewListener? = null

  // Adds a new tab, selects it and starts a search in it
  internal fun search() {
    // The tab is inflated unattached, so it only appears after the addView call below.
    val viewItem = ViewItemBinding.inflate(LayoutInflater.from(context), binding.layoutItemContainer)
    // Evaluated at each callback rather than now, so a tab reports where it sits at that moment;
    // e.g. the third tab reports 1 once the first two are gone.
    val index = { binding.layoutItemContainer.indexOfChild(viewItem.mRoot) }
    val clickListener = SearchTabClickListener(0, this, viewItem)
    viewItem.mRoot.setOnClickListener(clickListener)
    viewItem.editTextSearch.setOnClickListener(clickListener)
    viewItem.editTextSearch.addTextChangedListener(object : SimpleTextWatcher() {
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        multiSearchViewListener?.onTextChanged(index(), s ?: "")
      }
    })
    viewItem.editTextSearch.setOnEditorActionListener(SearchActionListener(true) {
      multiSearchViewListener?.onSearchComplete(index(), viewItem.editTextSearch.text)
    })
    binding.layoutItemContainer.addView(viewItem.mRoot)
    selectedTab?.let { deselectTab(it) }
    selectedTab = viewItem
    selectTab(viewItem)
    multiSearchViewListener?.onSearchStarted()
  }

  // Removes the selected tab; it leaves the row once faded out
  internal fun removeSelectedTab() {
    val tab = selectedTab ?: return
    // Cleared before the fade starts, so a later search never dims the fading tab and a repeated
    // call returns early.
    selectedTab = null
    // The index is taken while the view is still in the row; the view only leaves after the 150 ms
    // fade ends.
    multiSearchViewListener?.onSearchItemRemoved(binding.layoutItemContainer.indexOfChild(tab.mRoot))
    tab.mRoot.animate().alpha(0f).setDuration(150).setListener(EndAnimationListener {
      binding.layoutItemContainer.removeView(tab.mRoot)
    })
  }

  fun selectTab(viewItem: ViewItemBinding) {
    viewItem.mRoot.alpha = 1f
    // Turning on focusable-in-touch-mode also makes the field focusable again after deselectTab
    // cleared it, so requestFocus can take effect.
    viewItem.editTextSearch.isFocusableInTouchMode = true
    viewItem.editTextSearch.requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
      .showSoftInput(viewItem.editTextSearch, InputMethodManager.SHOW_IMPLICIT)
  }

  fun deselectTab(viewItem: ViewItemBinding) {
    viewItem.mRoot.alpha = 0.5f
    viewItem.editTextSearch.isFocusable = false
  }
}
