/*
 * Binds each DealSite to a grid cell showing its name, logo and a linear gradient from startColor
 * to endColor, and passes taps to the caller's listener. The tapped site travels through the cell
 * view's tag: onBindViewHolder stores the item there and the one shared mOnClickListener reads it
 * back.
 */
package com.solvonix.dealert.deals_view

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.revely.gradient.RevelyGradient
import co.revely.gradient.drawables.Gradient
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R

class DealSiteAdapter(val mValues:List<DealSite>,
                      val listener:(DealSite)->Unit):RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    override fun getItemCount() = mValues.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position:Int) {
        // The cast holds because onCreateViewHolder creates only this ViewHolder.
        holder as ViewHolder
        val item = mValues[position]
        holder.mTitleView.text = item.name

        val gradient = RevelyGradient(Gradient.Type.LINEAR)
        gradient.gradient.angle = 90f
        gradient.gradient.rebuild()

        // Color.parseColor throws IllegalArgumentException for a string it cannot read, such as a
        // color that is not six or eight hex digits.
        val colors = intArrayOf(Color.parseColor("#" + item.startColor), Color.parseColor("#" + item.endColor))
        gradient.gradient.colors = colors
        gradient.gradient.rebuild()

        gradient.onBackgroundOf(holder.mBgView)

        holder.mLogoView.setImageDrawable(DataManager.getLogoForDealSite(holder.mLogoView.context, item))

        with(holder.mView) {
            // The tag is reset on every bind, so a recycled cell reports its current item rather
            // than the one it showed before.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_dealsite_item, parent, false)
        return ViewHolder(view)
    }
    val mOnClickListener = View.OnClickListener { v ->
        val item = v.tag as DealSite
        listener(item)
    }

    /**
     * The child views are looked up once per created holder, not on every bind.
     */
    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView)
    {
         val mTitleView:TextView = mView.findViewById(R.id.item_title)
         val mLogoView: ImageView = mView.findViewById(R.id.item_logo)
         val mBgView:View = mView.findViewById(R.id.item_bg)
    }
}
