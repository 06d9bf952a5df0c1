/*
 * Models a saved search: keywords, ignore words, pause flag and matched feed items, with the
 * keywords formatted for display.
 */
package com.solvonix.dealert.dealert_view

import com.solvonix.dealert.rss_parsing.Channel

class SearchItem(
        var id:Int = -1,
        var title: String,
        var keywords: MutableList<String> = mutableListOf<String>(),
        var ignoreWords: MutableList<String> = mutableListOf<String>(),
        var searchDisabled : Boolean = false,
        var ignoreDescriptions: Boolean = false)
{
    var itemMatches : MutableList<Channel.RssItem> = mutableListOf<Channel.RssItem>()

    /**
     * An empty list gives "none". Otherwise the brackets are stripped and each space-separated
     * word is capitalized, so ["red shoes", "tv"] becomes "Red Shoes, Tv".
     */
    val keywordDisplay:String
        get() = if(keywords.size == 0) "none" else keywords.toString().substring(1, keywords.toString().length - 1).split(' ').joinToString(" ", transform = String::capitalize)
}
