/*
 * Binds a list of RssItem deals into RecyclerView rows. Each row shows the title, image, relative
 * time, source site and a new badge. onCreateViewHolder inflates one row layout and wraps it in
 * the inner ViewHolder, and onBindViewHolder fills that holder from mValues by position. Row taps
 * go through one shared click listener, which reads the item back from the view tag and hands it
 * to mListener. The overflow button opens a PopupMenu, and the chosen entry goes to
 * mMenuItemCallback together with the row's item.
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

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.solvonix.dealert.GlideApp
import com.solvonix.dealert.R
import com.solvonix.dealert.helpers.TimeAgo
import com.solvonix.dealert.rss_parsing.Channel.RssItem

/**
 * mValues is only read by position here and never changed, so getItemCount and onBindViewHolder
 * always see the same list the adapter was built with.
 */
class DealertListAdapter(
        private val mValues: List<RssItem>,
        private val mMenuItemCallback: IDealertItemMenuClick?,
        private val mListener: (RssItem) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigned once in init and shared by every row. It can find the right item only because each
     * bind stores that row's RssItem in the view tag before attaching the listener.
     */
    private val mOnClickListener: View.OnClickListener

    interface IDealertItemMenuClick {
        fun onMenuItemClick(menuItem: MenuItem, item: RssItem)
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitleView: TextView = mView.findViewById(R.id.item_title)
        val mTimeAgoView: TextView = mView.findViewById(R.id.item_date)
        val mNewDisplay: TextView = mView.findViewById(R.id.item_new_display)
        val mSourceView: TextView = mView.findViewById(R.id.item_source)
        val mImgView: ImageView = mView.findViewById(R.id.item_img)
        val mMenuButton: ImageView = mView.findViewById(R.id.item_menu)
    }

    /**
     * The cast holds because onCreateViewHolder returns only the inner ViewHolder. Every view is
     * set on each bind, including both badge states, because a recycled row still carries the
     * previous item's values.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mValues[position]
        (holder as ViewHolder).run {
            mTitleView.text = item.title

            if (item.image != null) {
                GlideApp.with(mView)
                    .load(item.image)
                    .error(R.drawable.empty_image_state_rssitem)
                    .fitCenter()
                    .transition(DrawableTransitionOptions().crossFade(300))
                    .into(mImgView)
            } else {
                // Loading the placeholder through Glide, rather than setting it on the view, also
                // replaces any request still pending from the row's earlier item.
                GlideApp.with(mView)
                    .load(R.drawable.empty_image_state_rssitem)
                    .fitCenter()
                    .into(mImgView)
            }

            mTimeAgoView.text = TimeAgo.getTimeAgo(item.getLongDate())
            mSourceView.text = item.dealSiteName
            if (item.isNew) {
                mNewDisplay.visibility = View.VISIBLE
            } else {
                mNewDisplay.visibility = View.GONE
            }
            mView.run {
                tag = item
                setOnClickListener(mOnClickListener)
            }
            // A fresh listener is made on each bind, so the popup and the callback use the item
            // captured from this bind rather than reading the tag.
            mMenuButton.run {
                tag = item
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val context = view.context
                        val menu = PopupMenu(context, view)
                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                                mMenuItemCallback?.onMenuItemClick(menuItem, item)
                                // Returning true marks the click as handled even when
                                // mMenuItemCallback is null and nothing else happens.
                                return true
                            }

                        })
                        // New items inflate a different menu resource, so the actions offered
                        // depend on isNew.
                        if (item.isNew)
                            menu.inflate(R.menu.menu_found_new_rss_item)
                        else
                            menu.inflate(R.menu.menu_found_rss_item)

                        // Force the popup menu to show its icons through the hidden helper
                        try {
                            // If the private field or method cannot be found or called, the
                            // exception is caught, and finally still opens the menu without forced
                            // icons.
                            val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
                            fieldMPopup.isAccessible = true
                            val menuPopupHelper = fieldMPopup.get(menu)
                            menuPopupHelper.javaClass
                                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                                .invoke(menuPopupHelper, true)
                        } catch (e: Exception) {

                        } finally {
                            menu.show()
                        }
                    }
                })
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView adds the row to parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_rss_item, parent, false)
        return ViewHolder(view)
    }

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as RssItem
            // Notify the listener that an item has been selected.
            mListener(item)
        }
    }
}
