/*
 * Makes the clicked search tab the container's selected tab. If the row is not already selected,
 * the container's listener, when set, gets the row's position and its current search text first.
 * The previously selected tab is then deselected, the new binding is stored in selectedTab, and
 * selectTab is called on it.
 */
package com.obtenor.library.ui.multisearchviewlib.extensions

import android.view.View

import com.obtenor.library.ui.multisearchviewlib.MultiSearchContainerView
import com.obtenor.library.ui.multisearchviewlib.databinding.ViewItemBinding

// Both ids select the clicked tab, notifying the listener first
public class SearchTabClickListener : View.OnClickListener {
        /**
         * Only 0 and 1 are handled in onClick; any other value makes every click throw
         * NullPointerException.
         */
        public val id: Int
        public val container: MultiSearchContainerView
        public val viewItem: ViewItemBinding
        public constructor(id: Int, container: MultiSearchContainerView, viewItem: ViewItemBinding) {
            this.id = id
            this.container = container
            this.viewItem = viewItem
        }
        override fun onClick(view: View?) {
            when(id) {
                0 -> {
                    // The comparison uses equals on the binding, so a click on the tab that is
                    // already selected does nothing, not even a listener call.
                    if(viewItem != container.selectedTab) {
                        container.multiSearchViewListener?.let {
                        // The position is the row root's index among the item container's
                        // children, or -1 if the root is not a child there, read before the
                        // selection changes.
                        it.onItemSelected(
                            container.binding.layoutItemContainer.indexOfChild(
                            viewItem.mRoot), viewItem.editTextSearch.text)
                        }
                            // The old tab is deselected before selectedTab is overwritten, because
                            // after the assignment the previous binding is no longer held by the
                            // container.
                            container.selectedTab?.let {
                        container.deselectTab(it)
                    }
                    container.selectedTab = viewItem
                    container.selectedTab?.let {
                        container.selectTab(it)
                    }
                    }
                }
                // Same steps as id 0.
                1 -> {
                    if(viewItem != container.selectedTab) {
                        container.multiSearchViewListener?.let {
                        it.onItemSelected(
                            container.binding.layoutItemContainer.indexOfChild(
                            viewItem.mRoot), viewItem.editTextSearch.text)
                        }
                            container.selectedTab?.let {
                        container.deselectTab(it)
                    }
                    container.selectedTab = viewItem
                    container.selectedTab?.let {
                        container.selectTab(it)
                    }
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }
