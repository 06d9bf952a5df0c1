/*
 * Binds a list of RSS items to RecyclerView rows that show the title, image, age, source and a new
 * badge. Row taps go to the listener lambda, and popup-menu choices go to IRssItemMenuClick. The
 * caller's list is displayed and also filtered in place: filter() keeps the full set in
 * mValuesCopy, narrows mValues to the matching titles and records the result in mShown. That
 * record lets a later call tell whether the caller refilled the list in between. getItemCount and
 * onBindViewHolder both read mValues, so they see the filtered result until the next change.
 */
package com.solvonix.dealert.specific_deal_site_view

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.solvonix.dealert.GlideApp
import com.solvonix.dealert.R
import com.solvonix.dealert.helpers.TimeAgo
import com.solvonix.dealert.rss_parsing.Channel.RssItem

class RssItemAdapter(
    private val mValues: MutableList<RssItem>,
    scrollMoveDistance: Long,
    private val mMenuItemCallback: IRssItemMenuClick?,
    private val listener: (RssItem) -> Unit
) : RecyclerView.Adapter<RssItemAdapter.ViewHolder>() {
    /**
     * The full list that filter() searches; it stays empty until the first filter call.
     */
    private val mValuesCopy: MutableList<RssItem> = ArrayList<RssItem>()
    /** What the last filter() call left in mValues. */
    private var mShown: List<RssItem> = emptyList()
    /**
     * A single listener is shared by every row; it recovers the row's item from the tag that
     * onBindViewHolder sets.
     */
    private val mOnClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val item = view.tag as RssItem
            listener.invoke(item)
        }
    }

    fun filter(text: String) {
        var charText = text
        // The copy is refilled whenever the list is no longer what the last call left in it, as
        // after a (re)load. Otherwise calls search that copy, not the currently filtered list.
        if (mValues != mShown) { mValuesCopy.clear(); mValuesCopy.addAll(mValues) }
        // Example: mValues is ["Laptop sale", "Phone"] and filter("LAP") runs; the copy takes both
        // items, the query becomes "lap" and mValues ends as ["Laptop sale"]; a following
        // filter("") finds mValues equal to mShown, keeps the copy and restores both items.
        mValues.clear()
        if (charText.length == 0) {
            mValues.addAll(mValuesCopy)
        } else {
            charText = charText.toLowerCase()
            for (item in mValuesCopy) {
                // Matching is a case-insensitive substring test on the title only; a non-empty
                // query requires every title to be non-null, or !! throws.
                if (item.title!!.toLowerCase().contains(charText)) {
                    mValues.add(item)
                }
            }
        }
        // toList takes a snapshot, because mValues itself goes on changing with later calls and
        // reloads.
        mShown = mValues.toList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.fragment_rss_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val item = mValues[i]
        holder.mTitleView.setText(item.title)
        // A failed load falls back to the placeholder through error(); items without an image load
        // the placeholder directly, which also replaces any image a recycled row still shows.
        if (item.image != null) {
            GlideApp.with(holder.mView)
                    .asDrawable()
                    .load(item.image)
                    .error(R.drawable.empty_image_state_rssitem)
                    .transition(withCrossFade())
                    .fitCenter()
                    .into(holder.mImgView)
        } else {
            GlideApp.with(holder.mView)
                    .asDrawable()
                    .load(R.drawable.empty_image_state_rssitem)
                    .fitCenter()
                    .into(holder.mImgView)
        }
        holder.mTimeAgoView.text = TimeAgo.getTimeAgo(item.getLongDate())
        holder.mSourceView.setText(item.dealSiteName)
        // Both branches set visibility, because a recycled row may still carry the previous item's
        // state.
        if (item.isNew) holder.mNewDisplay.visibility = View.VISIBLE else holder.mNewDisplay.visibility = View.GONE
        holder.mView.tag = item
        holder.mView.setOnClickListener(mOnClickListener)
        holder.mMenuButton.tag = item
        holder.mMenuButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val context = v.context
                val popupMenu = PopupMenu(context, v)
                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                        // item is the one captured for this row at bind time, so the callback
                        // receives the row the menu was opened from.
                        if (mMenuItemCallback != null) mMenuItemCallback.onMenuItemClick(menuItem, item)
                        return true
                    }
                })
                popupMenu.inflate(R.menu.menu_rss_item)

                // Force the popup to show the menu item icons
                try {
                    // Reads PopupMenu's private mPopup helper by reflection and calls its
                    // setForceShowIcon(true); if any step throws, the exception is dropped and
                    // finally still shows the menu.
                    val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
                    fieldMPopup.isAccessible = true
                    val menuPopupHelper = fieldMPopup[popupMenu]
                    menuPopupHelper.javaClass
                            .getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                            .invoke(menuPopupHelper, true)
                } catch (e: Exception) {
                } finally {
                    popupMenu.show()
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    interface IRssItemMenuClick {
        fun onMenuItemClick(menuItem: MenuItem, item: RssItem)
    }

    /**
     * Looks up each child view once per inflated row, so binding reuses these references.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitleView: TextView = mView.findViewById(R.id.item_title)
        val mTimeAgoView: TextView = mView.findViewById(R.id.item_date)
        val mNewDisplay: TextView = mView.findViewById(R.id.item_new_display)
        val mSourceView: TextView = mView.findViewById(R.id.item_source)
        val mImgView: ImageView = mView.findViewById(R.id.item_img)
        val mMenuButton: ImageView = mView.findViewById(R.id.item_menu)

    }
}
