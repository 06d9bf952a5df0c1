/*
 * Maps an Atom <feed> document with Simple XML, reading each inline entry into AtomItem, and
 * exposes the entries through items as Channel.RssItem objects so Atom and RSS feeds share one
 * item type downstream.
 */
package com.solvonix.dealert.rss_parsing

import com.solvonix.dealert.rss_parsing.Channel.RssItem
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "feed", strict = false)
class AtomFeed {
    @field:ElementList(inline = true, name="entry", required = false)
    var itemList: List<AtomItem>? = null

    /**
     * Builds a fresh list on every read: updated becomes pubDate, content becomes description and
     * the link's href becomes link; no entries gives an empty list.
     */
    val items: List<RssItem> get() {
        val items = mutableListOf<RssItem>()
        itemList?.forEach {
            val rssItem = RssItem()
            rssItem.title = it.title
            rssItem.description = it.description
            rssItem.pubDate = it.pubDate
            rssItem.link = it.link?.href
            items.add(rssItem)
        }
        return items
    }

    @Root(name = "entry", strict = false)
    class AtomItem {
        @field:Element(name = "title")
        var title: String? = null

        @field:Element(required = false, name = "link")
        var link: Link? = null

        @field:Element(name = "updated", required = false)
        var pubDate: String? = null

        @field:Element(name = "content", required = false)
        var description: String? = null

        /**
         * Not bound by annotations and not copied by items.
         */
        var dealSiteName: String? = null

        var image:String? = null

        var isNew: Boolean = true

        @Root(name = "link", strict = false)
        data class Link(@field:Attribute(name = "href", empty = "") var href: String? = null)
    }
}
