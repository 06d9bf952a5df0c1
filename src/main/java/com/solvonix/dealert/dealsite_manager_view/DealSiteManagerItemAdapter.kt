package com.solvonix.dealert.dealsite_manager_view

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import co.revely.gradient.RevelyGradient
import co.revely.gradient.drawables.Gradient

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.deals_view.DealSite

/**
 * Shows the sites as draggable cards and hands the tapped site to listener. Drags reorder
 * DragDropSwipeAdapter's copy of the list, which the fragment reads back as dataSet.
 */
class DealSiteManagerItemAdapter(mValues: MutableList<DealSite>, private val mMenuItemCallback:IDealSiteItemMenuClick?, val listener: (DealSite) -> Unit) : DragDropSwipeAdapter<DealSite, DealSiteManagerItemAdapter.ViewHolder>(mValues) {
    interface IDealSiteItemMenuClick {
    }

    override fun canBeSwiped(item: DealSite, viewHolder: ViewHolder, position: Int): Boolean {
        // Returning true means that the item can be swiped. Returning false means that it can't. Item swiping
        // is not allowed here, so we simply return false.
        return false
    }

    override fun getViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun getViewToTouchToStartDraggingItem(item: DealSite, viewHolder: ViewHolder, position: Int): View? {
        // We return the view holder's view on which the user has to touch to drag the item
        return viewHolder.mGrabberView
    }

    override fun onBindViewHolder(item: DealSite, viewHolder: ViewHolder, position: Int) {
        // Set the item's name
        viewHolder.mTitleView.text = item.name
        val gradient = RevelyGradient(Gradient.Type.LINEAR)
        // Colours are stored as hex without the leading '#', e.g. "FF5722" becomes "#FF5722";
        // parseColor throws on a malformed value.
        gradient.angle(90f).colors(intArrayOf(Color.parseColor("#" + item.startColor),
                Color.parseColor("#" + item.endColor))).onBackgroundOf(viewHolder.mBgView)
        // Set the item's logo
        viewHolder.mLogoView.setImageDrawable(DataManager.getLogoForDealSite(viewHolder.mLogoView.context, item))

        // These flags must be non-null or binding throws; each icon is tinted colorPrimary when
        // the option is on and red when off.
        if(item.showOnFrontPage!!)
            viewHolder.mVisibleView.setColorFilter(viewHolder.mVisibleView.context.resources.getColor(R.color.colorPrimary))
        else
            viewHolder.mVisibleView.setColorFilter(viewHolder.mVisibleView.context.resources.getColor(R.color.red))

        if(item.showInLatestFeeds!!)
            viewHolder.mLatestDealsVisible.setColorFilter(viewHolder.mLatestDealsVisible.context.resources.getColor(R.color.colorPrimary))
        else
            viewHolder.mLatestDealsVisible.setColorFilter(viewHolder.mLatestDealsVisible.context.resources.getColor(R.color.red))

        if(item.searchForProducts!!)
            viewHolder.mSearchView.setColorFilter(viewHolder.mSearchView.context.resources.getColor(R.color.colorPrimary))
        else
            viewHolder.mSearchView.setColorFilter(viewHolder.mSearchView.context.resources.getColor(R.color.red))

        // Set click listener for the item
        viewHolder.mItemWrapper.tag = item
        // The tag is rewritten on every bind because views are recycled, so the one shared
        // listener always sees the card's current site.
        viewHolder.mItemWrapper.setOnClickListener (mOnClickListener)
    }
    /**
     * A clicked view without a DealSite tag fails the cast.
     */
    val mOnClickListener = View.OnClickListener { v ->
        listener(v.tag as DealSite)
    }

    class ViewHolder(itemView: View) : DragDropSwipeAdapter.ViewHolder(itemView) {
        val mItemWrapper:CardView = itemView.findViewById(R.id.item_wrapper)
        val mTitleView:TextView = itemView.findViewById(R.id.item_title)
        /**
         * Only this handle starts a drag, as returned by getViewToTouchToStartDraggingItem.
         */
        val mGrabberView:ImageView = itemView.findViewById(R.id.item_dragger)
        val mLogoView:ImageView = itemView.findViewById(R.id.item_logo)
        val mBgView:View = itemView.findViewById(R.id.item_bg)
        val mVisibleView:ImageView = itemView.findViewById(R.id.dealsitemanager_item_visible)
        val mLatestDealsVisible:ImageView = itemView.findViewById(R.id.dealsitemanager_item_latestfeed)
        val mSearchView:ImageView = itemView.findViewById(R.id.dealsitemanager_item_searchable)
    }
}
