/*
 * Binds saved searches to RecyclerView rows, showing each search's title, keywords, new-match
 * count and paused label. Each row and its menu button carry their SearchItem in the view tag.
 * Tapping a row passes the item to the listener, while the menu button opens a popup whose choices
 * go to the optional callback with that item.
 */
package com.solvonix.dealert.dealert_view

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.solvonix.dealert.R

class SearchItemAdapter(val mValues: List<SearchItem>, val mMenuItemCallback: IDealertItemMenuClick?, val listener: (SearchItem) -> Unit)  : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Relies on onBindViewHolder putting the row's SearchItem in the tag before attaching this
     * listener, or the cast fails.
     */
    val mOnClickListener = View.OnClickListener { v ->
        val item = v.tag as SearchItem
        listener(item)
    }

    interface IDealertItemMenuClick { fun onMenuItemClick(menuItem: MenuItem, item: SearchItem) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_searchitem_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The smart cast makes the view fields reachable, since onCreateViewHolder only creates
        // this ViewHolder type.
        holder as ViewHolder

        val item = mValues[position]
        holder.mTitleView.text = item.title
        holder.mKeywordsView.text = "Search terms: " + item.keywordDisplay

        // Only matches flagged new are counted, so 3 new out of 5 matches shows "3". With none,
        // the badge is cleared and removed from the layout.
        val newItems = item.itemMatches.filter { it != null && it.isNew }
        if (newItems.size > 0) {
            holder.mFoundCountView.text = newItems.size.toString()
            holder.mFoundCountView.visibility = View.VISIBLE }
        else { holder.mFoundCountView.text = ""; holder.mFoundCountView.visibility = View.GONE }


        val paused = holder.mPausedView
        if(item.searchDisabled) { paused.visibility = View.VISIBLE; } else paused.visibility = View.GONE

        // Rebinding replaces the tag, so a recycled row reports its current item when clicked.
        with(holder.mView) { this.tag = item; setOnClickListener(mOnClickListener) }

        val menu = holder.mMenuButton
        menu.tag = item

        menu.setOnClickListener { view ->

            val context = view.context
            val pm = PopupMenu(context, view)

            // Returning true marks every selection as handled, even when no callback is set.
            pm.setOnMenuItemClickListener { menuItem ->
                if (mMenuItemCallback != null) {
                    mMenuItemCallback.onMenuItemClick(menuItem, item)
                }
                true
            }

            pm.inflate(R.menu.menu_dealert_item)

            // Force the popup to show menu item icons; the menu still shows if this fails
            try
            {
                // Reaches PopupMenu's internal popup through reflection to turn on icons, and any
                // exception is swallowed.
                val declaredField = PopupMenu::class.java.getDeclaredField("mPopup")
                declaredField.isAccessible = true
                val popup = declaredField.get(pm)
                popup.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                        .invoke(popup, true)
            }
            catch (e: Exception)
            {
            }
            finally
            {
                // Runs whether or not the reflection succeeded, so the popup still shows. The
                // second menu entry is relabelled to match the pause state, which assumes the menu
                // has at least two entries.
                if(item.searchDisabled) pm.menu.getItem(1).title = "Resume Searching"
                else pm.menu.getItem(1).title = "Pause Searching"; pm.show();
            }

        }
    }

    override fun getItemCount(): Int { return mValues.size }

    /**
     * Looks up the child views once per holder, so binding only sets their contents.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mKeywordsView: TextView
        val mTitleView: TextView
        val mPausedView: TextView
        val mMenuButton: ImageView
        val mFoundCountView: TextView

        init
        {
            mKeywordsView = mView.findViewById(R.id.item_keywords)
            mTitleView = mView.findViewById(R.id.item_title)
            mPausedView = mView.findViewById(R.id.item_searchdisabled)
            mMenuButton = mView.findViewById(R.id.item_menu)
            mFoundCountView = mView.findViewById(R.id.item_found_count)
        }
    }
}
