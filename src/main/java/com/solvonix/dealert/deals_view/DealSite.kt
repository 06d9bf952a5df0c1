/*
 * Holds one deal feed's settings together with its fetched RSS items. The constructor's parameters
 * are copied into mutable properties by init, so callers can change them later.
 */
package com.solvonix.dealert.deals_view

import com.solvonix.dealert.rss_parsing.Channel

class DealSite
    (ID:Int,  name:String, rssUrl:String, startColor:String = "aaaaaa", endColor:String = "ffffff",  position:Int, atomFeed:Boolean = false, showOnFrontPage:Boolean = true, showInLatestFeeds:Boolean = true, searchForProducts:Boolean = true)
{
    var readDateTime:Long = 0L
    var ID: Int = -1
    var name:String = ""
    var rssUrl:String = ""
    var atomFeed:Boolean = false
    // These flags are nullable even though init always assigns them, and readers such as
    // DealListFragment unwrap showOnFrontPage with !!.
    var searchForProducts:Boolean? = true
    var showOnFrontPage:Boolean? = true
    var showInLatestFeeds:Boolean? = true
    var rssItems:MutableList<Channel.RssItem> = mutableListOf<Channel.RssItem>()
    var sortOrder:Int = -1
    // Colors are hex digits without a leading '#'; DealSiteAdapter adds it before
    // Color.parseColor, so "aaaaaa" becomes "#aaaaaa".
    var startColor:String = "aaaaaa"
    var endColor:String = "ffffff"

    init {
        this.ID = ID
        this.name = name
        this.rssUrl = rssUrl
        this.startColor = startColor
        this.endColor = endColor
        this.atomFeed = atomFeed
        this.searchForProducts = searchForProducts
        this.showOnFrontPage = showOnFrontPage
        this.showInLatestFeeds = showInLatestFeeds
    }
}
