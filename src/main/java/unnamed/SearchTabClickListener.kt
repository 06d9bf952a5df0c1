package unnamed

import android.view.View

import com.obtenor.library.ui.multisearchviewlib.MultiSearchContainerView
import com.obtenor.library.ui.multisearchviewlib.databinding.ViewItemBinding

// Both ids select the clicked tab, notifying the listener first
public class SearchTabClickListener : View.OnClickListener {
        /**
         * Both 0 and 1 run the same selection steps; any other value throws on click.
         */
        public val id: Int
        public val container: Any
        public val viewItem: Any
        public constructor(id: Int, container: Any, viewItem: Any) {
            this.id = id
            this.container = container
            this.viewItem = viewItem
        }
        override fun onClick(view: View?) {
            when(id) {
                0 -> {
                    // Clicking the tab that is already selected does nothing, so the listener
                    // hears of each change only once.
                    if((viewItem as ViewItemBinding) != (container as MultiSearchContainerView).selectedTab) {
                        (container as MultiSearchContainerView).multiSearchViewListener?.let {
                        // The listener gets the clicked tab's index among the container's children
                        // and its current search text. It runs before the old tab is deselected,
                        // so selectedTab still holds the previous tab during the callback.
                        it.onItemSelected(
                            (container as MultiSearchContainerView).binding.layoutItemContainer.indexOfChild(
                            (viewItem as ViewItemBinding).mRoot), (viewItem as ViewItemBinding).editTextSearch.text)
                        }
                            (container as MultiSearchContainerView).selectedTab?.let {
                        (container as MultiSearchContainerView).deselectTab(it)
                    }
                    (container as MultiSearchContainerView).selectedTab = (viewItem as ViewItemBinding)
                    (container as MultiSearchContainerView).selectedTab?.let {
                        (container as MultiSearchContainerView).selectTab(it)
                    }
                    }
                }
                1 -> {
                    if((viewItem as ViewItemBinding) != (container as MultiSearchContainerView).selectedTab) {
                        (container as MultiSearchContainerView).multiSearchViewListener?.let {
                        it.onItemSelected(
                            (container as MultiSearchContainerView).binding.layoutItemContainer.indexOfChild(
                            (viewItem as ViewItemBinding).mRoot), (viewItem as ViewItemBinding).editTextSearch.text)
                        }
                            (container as MultiSearchContainerView).selectedTab?.let {
                        (container as MultiSearchContainerView).deselectTab(it)
                    }
                    (container as MultiSearchContainerView).selectedTab = (viewItem as ViewItemBinding)
                    (container as MultiSearchContainerView).selectedTab?.let {
                        (container as MultiSearchContainerView).selectTab(it)
                    }
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }
