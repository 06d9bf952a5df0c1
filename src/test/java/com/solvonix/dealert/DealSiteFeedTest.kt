/*
 * Robolectric tests of the deal-site screens against a mock HTTP server. Each test points one or
 * more DealSites at server URLs, starts MainActivity, and taps a site in dealsite_list to open
 * SpecificDealSiteFragment. It then checks the rows, intents, toasts and buttons that result.
 * Feeds built by rss() hold items dated a given number of hours ago, so new-item marks and
 * ordering depend only on those hours and each site's readDateTime. DealSites is shared static
 * state, so its URLs and feed types are recorded when the test object is made and restored after
 * every test.
 */
package com.solvonix.dealert

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvonix.dealert.deals_view.DealSite
import com.solvonix.dealert.deals_view.DealSiteAdapter
import com.solvonix.dealert.helpers.Helpers
import com.solvonix.dealert.rss_parsing.Channel.RssItem
import com.solvonix.dealert.specific_deal_site_view.SpecificDealSiteFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

class DealSiteFeedTest : DealertTestBase() {
    /**
     * Taken per test instance, before any test has changed a URL.
     */
    private val saved = DataManager.DealSites.map { it.rssUrl to it.atomFeed }
    private val site = DataManager.DealSites[1]
    private val hour = 3600000L

    @After
    fun restoreUrls() = DataManager.DealSites.forEachIndexed { i, s -> s.rssUrl = saved[i].first; s.atomFeed = saved[i].second }

    /** RSS of (title, hours ago) items, each with an image in its description. */
    private fun rss(vararg items: Pair<String, Int>) = "<rss><channel><title>t</title>" + items.joinToString("") { (t, h) ->
        "<item><title>$t</title><link>https://d.example/$t</link><pubDate>" + SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
            .format(Date(System.currentTimeMillis() - h * hour)) + "</pubDate><description><![CDATA[<img src=\"//localhost/$t\">]]></description></item>"
    } + "</channel></rss>"

    /**
     * Queues a single response, so one fetch consumes it; a later load needs another serve or
     * enqueue.
     */
    private fun serve(vararg items: Pair<String, Int>): String {
        server.enqueue(MockResponse().setBody(rss(*items)))
        return server.url("/rss").toString()
    }

    /**
     * The site's row is found by its index in the adapter's mValues and must already be laid out,
     * or the !! fails. The screen that opens is expected to be SpecificDealSiteFragment.
     */
    private fun open(activity: MainActivity, s: DealSite): View {
        idle()
        val grid = activity.findViewById<RecyclerView>(R.id.dealsite_list)
        grid.findViewHolderForAdapterPosition((grid.adapter as DealSiteAdapter).mValues.indexOf(s))!!.itemView.performClick()
        idle()
        return (activity.screen() as SpecificDealSiteFragment).requireView()
    }

    private fun View.list() = findViewById<RecyclerView>(R.id.site_items_list)
    /**
     * Only the attached child views, so assertions see the rows laid out on screen rather than the
     * full adapter.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun titles(list: RecyclerView) = rows(list).map { it.text(R.id.item_title) }

    @Test
    fun siteListsItsFeed() {
        site.rssUrl = serve("Fresh" to 2, "Old" to 5)
        val activity = start()
        // A read time three hours ago falls between the items' 2 h and 5 h ages, so only Fresh
        // shows NEW.
        site.readDateTime = System.currentTimeMillis() - 3 * hour
        val list = open(activity, site).list()
        waitFor { list.childCount == 2 }
        val rows = rows(list)
        // Each row's non-empty texts plus the tag's image; the protocol-relative //localhost
        // source comes back with an https scheme.
        assertEquals(listOf(listOf("Fresh", "NEW", "2h", "https://localhost/Fresh"), listOf("Old", "5h", "https://localhost/Old")),
            rows.map { texts(it).filter(String::isNotEmpty) + (it.tag as RssItem).image })

        rows[0].performClick()
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://d.example/Fresh"), listOf(browse.action, browse.dataString))
        (activity.screen() as SpecificDealSiteFragment).onMenuItemClick(RoboMenuItem(R.id.action_share), rows[1].tag as RssItem)
        // The share menu action opens a chooser wrapping an ACTION_SEND whose text is the item's
        // link.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "https://d.example/Old"),
            listOf(chooser.action, send.action, send.getStringExtra(Intent.EXTRA_TEXT)))

        activity.findViewById<View>(R.id.back_button).performClick()
        // The same site is reread as Atom; its second entry has an empty link href.
        site.atomFeed = true
        server.enqueue(MockResponse().setBody("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Entry</title>" +
            "<link href=\"https://a.example/1\"/><updated>2023-11-14T22:13:20Z</updated></entry><entry><title>No link</title><link href=\"\"/></entry></feed>"))
        val atom = open(activity, site).list()
        waitFor { atom.childCount == 2 }
        assertEquals("Entry https://a.example/1", atom.getChildAt(0).text(R.id.item_title) + " " + (atom.getChildAt(0).tag as RssItem).link)
        // An entry without an address opens nothing, where no app would take it.
        shadowOf(app).checkActivities(true)
        atom.getChildAt(1).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun httpErrorToastsAndUnreadableFeedShowsEmptyStateThatRetries() {
        // Status 500 must surface as a toast that carries the code.
        server.enqueue(MockResponse().setResponseCode(500))
        site.rssUrl = server.url("/rss").toString()
        val activity = start()
        open(activity, site)
        waitFor { ShadowToast.getTextOfLatestToast() == "Error 500" }

        activity.findViewById<View>(R.id.back_button).performClick()
        // A body that isn't a feed ends in the empty state, and the empty state's try-again button
        // reloads from the server.
        server.enqueue(MockResponse().setBody("garbage"))
        val view = open(activity, site)
        val empty = view.findViewById<View>(R.id.empty_state)
        waitFor { empty.isShown }
        serve("Back" to 1)
        view.findViewById<View>(R.id.btn_tryagain).performClick()
        waitFor { view.list().childCount == 1 }
        assertFalse(empty.isShown)
    }

    @Test
    fun latestDealsMergesSitesNewestFirst() {
        val other = DataManager.DealSites[2]
        site.rssUrl = server.url("/a").toString()
        other.rssUrl = server.url("/b").toString()
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(if (request.path == "/a") rss("A1" to 1, "A3" to 3) else rss("B2" to 2))
        })
        val activity = start()
        // Only the two test sites feed the merged list, which is opened from DealSites[0].
        DataManager.DealSites.forEach { it.showInLatestFeeds = it === site || it === other }
        val list = open(activity, DataManager.DealSites[0]).list()
        // The loaded items reach the shown list only through the main thread, which the test holds still here.
        val end = System.currentTimeMillis() + 10000
        // Waits up to 10 s for both feeds to be requested, then half a second more, after which
        // the adapter must still be empty.
        while (server.requestCount < 2 && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(500)
        assertEquals(0, list.adapter!!.itemCount)
        waitFor { list.childCount == 3 }
        // Items are interleaved by age, A1 at 1 h, B2 at 2 h and A3 at 3 h, each labelled with its
        // own site's name.
        assertEquals(listOf("A1 Slickdeals", "B2 Techbargains", "A3 Slickdeals"),
            rows(list).map { it.text(R.id.item_title) + " " + it.text(R.id.item_source) })

        // Leaving before the feeds answer, when none gives an item, ends the load quietly.
        val answer = CountDownLatch(1)
        server.setDispatcher(object : Dispatcher() {
            // Every response waits on the latch, so both requests stay open while the screen is
            // opened and left.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("garbage").also { answer.await() }
        })
        val latest = DataManager.DealSites[0]
        val read = latest.readDateTime
        activity.findViewById<View>(R.id.back_button).performClick()
        open(activity, latest)
        activity.findViewById<View>(R.id.back_button).performClick()
        idle()
        answer.countDown()
        // The read time changing shows that the load still ran to its end after the screen was
        // gone.
        waitFor { latest.readDateTime != read }
    }

    @Test
    fun jumpButtonsScrollTheList() {
        // Twenty items, D1 to D20, dated 1 to 20 hours ago.
        site.rssUrl = serve(*(1..20).map { "D$it" to it }.toTypedArray())
        val activity = start()
        // Read 8.5 hours ago, so D1 to D8, at positions 0 to 7, are new.
        site.readDateTime = System.currentTimeMillis() - 17 * hour / 2
        val view = open(activity, site)
        val list = view.list()
        val layout = list.layoutManager as LinearLayoutManager
        waitFor { list.childCount > 0 }
        val first = view.findViewById<View>(R.id.btn_jumptofirstnew)
        val top = view.findViewById<View>(R.id.jump_to_top)
        // At first the visible rows don't reach position 7, so the jump-to-new button shows and
        // jump-to-top doesn't.
        assertTrue(first.isShown && !top.isShown && layout.findLastVisibleItemPosition() < 7)

        list.scrollToPosition(19)
        idle()
        assertTrue(top.isShown)
        top.performClick()
        idle()
        assertTrue(layout.findFirstVisibleItemPosition() == 0 && !top.isShown)

        first.performClick()
        idle()
        // The jump lands with the last new item, position 7, as the last fully shown row, and the
        // button then hides.
        assertTrue(layout.findLastCompletelyVisibleItemPosition() == 7 && !first.isShown)
    }

    @Test
    fun searchFiltersByTitle() {
        site.rssUrl = serve("Apple TV" to 1, "Banana" to 2, "Green apple" to 3)
        val activity = start()
        val view = open(activity, site)
        val list = view.list()
        waitFor { list.childCount == 3 }
        val button = view.findViewById<View>(R.id.search_search_button)
        val close = view.findViewById<View>(R.id.search_close_button)
        fun search(text: String) {
            button.performClick()
            idle()
            view.findViewById<EditText>(R.id.edit_text_search).apply { setText(text); onEditorAction(IME_ACTION_SEARCH) }
            idle()
        }
        fun removeSearch() {
            close.performClick()
            // One second outlasts the 150 ms fade, after which the tab's view leaves the row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // A view counts as seen only if it is shown and neither it nor any of its ancestors is
        // fully transparent.
        fun seen(v: View) = v.isShown && generateSequence(v) { it.parent as? View }.all { it.alpha > 0 }
        search("APPLE")
        // Matching ignores case: APPLE finds both apple titles and skips Banana.
        assertEquals(listOf("Apple TV", "Green apple"), titles(list))

        removeSearch()
        assertEquals(listOf("Apple TV", "Banana", "Green apple"), titles(list))
        // With the tab removed, its EditText is gone from the view tree.
        assertNull(view.findViewById<View>(R.id.edit_text_search))
        assertTrue(seen(button) && !seen(close))

        // A search after a reload filters the items loaded now.
        serve("Apple pie" to 1, "Cherry" to 2)
        (activity.screen() as SpecificDealSiteFragment).loadInfo()
        waitFor { titles(list) == listOf("Apple pie", "Cherry") }
        search("apple")
        assertEquals(listOf("Apple pie"), titles(list))
        removeSearch()
        assertEquals(listOf("Apple pie", "Cherry"), titles(list))
    }

    @Test
    fun feedDatesAndImagesAreRead() {
        // The Z time and the +01:00 time one hour later are the same instant, the second plus 500
        // ms. Null and unparseable text both give 0.
        assertEquals(listOf(1700000000000L, 1700000000500L, 0L, 0L), listOf("2023-11-14T22:13:20Z", "2023-11-14T23:13:20.500+01:00", null, "soon")
            .map { RssItem().apply { pubDate = it }.getLongDate() })
        // Only the first img counts, and its protocol-relative source gains https. A blank.gif
        // image, or no image at all, gives null.
        assertEquals(listOf("https://i.example/a", null, null), listOf("<p><img alt='a' src=\"//i.example/a\"><img src='https://i.example/b'>",
            "<img src=\"https://i.example/blank.gif\">", "none").map { Helpers.parseImgForItem(RssItem().apply { description = it }) })
    }
}
