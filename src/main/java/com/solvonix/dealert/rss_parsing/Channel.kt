/*
 * Maps an RSS <channel> with Simple XML, ignoring unknown elements since strict is false; each
 * inline <item> becomes an RssItem, the same type AtomFeed produces. getLongDate tries an RFC 822
 * pattern, then ISO 8601 with and without milliseconds, keeping the first that parses and 0
 * otherwise.
 */
package com.solvonix.dealert.rss_parsing

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.Root
import java.text.SimpleDateFormat
import java.util.Locale

@Root(name = "channel", strict = false)
class Channel {
    @field:Element(name = "title")
    var title: String? = null

    @field:Element(name = "description", required = false)
    var description: String? = null

    @field:ElementList(inline = true,  name="item", required = false)
    var itemList: List<RssItem>? = null

    @Root(name = "item", strict = false)
    class RssItem {
        /**
         * title and link are required, so an item missing either makes the whole parse fail.
         */
        @field:Element(name = "title")
        var title: String? = null

        @field:Element(name = "link")
        var link: String? = null

        @field:Element(name = "pubDate", required = false)
        var pubDate: String? = null

        @field:Element(name = "description", required = false)
        var description: String? = null

        /**
         * Reads content:encoded from the RSS content module namespace; parseImgForItem falls back
         * to it for images.
         */
        @field:Namespace(reference = "http://purl.org/rss/1.0/modules/content/", prefix = "content")
        @field:Element(name = "encoded", data = true, required = false)
        var content: String? = null

        /**
         * Fields from here on carry no XML annotations and are not read from the feed; siteID
         * starts at 0 and isNew at true.
         */
        var siteID: Int? = 0

        var dealSiteName: String? = null

        var image:String? = null

        var isNew: Boolean = true

        /**
         * pubDate in epoch milliseconds, read as RSS (RFC 822) or Atom (ISO 8601); 0 when missing
         * or unreadable.
         */
        fun getLongDate(): Long = listOf("EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")
            .firstNotNullOfOrNull { try { SimpleDateFormat(it, Locale.US).parse(pubDate ?: "")?.time } catch (e: Exception) { null } } ?: 0L

        /**
         * Lists only title, link and description.
         */
        override fun toString(): String {
            return StringBuilder()
                .append("Item{").append("title='").append(title).append("'")
                .append(", link='").append(link).append("'")
                .append(", description='").append(description).append("'")
                .append("}").toString()
        }
    }
}
