/*
 * Maps the root <rss> element around a required <channel>; items returns its item list, or an
 * empty list when the channel or its items are absent.
 */
package com.solvonix.dealert.rss_parsing

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name= "rss", strict = false)
class RssFeed {
    @field:Element(name = "channel")
    var channel: Channel? = null

    val items: List<Channel.RssItem> get() {
        return channel?.itemList ?: listOf()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("RSS{")
        sb.append(", channel=").append(channel)
        sb.append("}")
        return sb.toString()
    }

}
