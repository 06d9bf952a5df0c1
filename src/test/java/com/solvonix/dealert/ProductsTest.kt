/*
 * Tests the products tab of MainActivity under Robolectric: the empty state, row order and badges,
 * the battery-optimisation tip, adding and editing products through the bottom sheet, menu
 * actions, and the detail screen with its New and History pages. The helpers add products to
 * DataManager.searchItems and save them before the activity starts or the tab is reselected, so
 * the screen loads them from storage. Assertions check the views, the raw JSON in the
 * "searchitems" preferences and the state of the unique tracker work. Menu actions are sent
 * straight to the fragments' onMenuItemClick, using a MenuItem taken from a throwaway PopupMenu,
 * instead of opening the real menus.
 */
package com.solvonix.dealert

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import com.google.android.material.tabs.TabLayout
import com.solvonix.dealert.add_new_dealert_view.SearchTermGuideFragment
import com.solvonix.dealert.dealert_view.SearchItem
import com.solvonix.dealert.dealert_view.SearchItemsFragment
import com.solvonix.dealert.dealert_view.SpecificSearchItemFragment
import com.solvonix.dealert.rss_parsing.Channel.RssItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

class ProductsTest : DealertTestBase() {
    private val items get() = DataManager.searchItems
    /**
     * Rows show keywords capitalised, so the keyword "ssd" appears as "Ssd".
     */
    private val terms = "Search terms: Ssd"
    /**
     * Adds one match per flag, each with a link unique by name and index; for example, product(1,
     * "A", true, false) gives links ending "A0" and "A1", with only the first marked new.
     */
    private fun product(id: Int, name: String, vararg new: Boolean) = SearchItem(id, name, mutableListOf("ssd")).apply {
        new.forEachIndexed { i, n -> itemMatches.add(RssItem().also { it.link = "https://deal.example/$name$i"; it.isNew = n }) }
    }
    private fun seed(vararg p: SearchItem) { items.addAll(p); DataManager.saveSearchList(app) }
    /**
     * Tab index 1 is the products tab; index 0 shows the deal sites.
     */
    private fun products(vararg p: SearchItem): MainActivity { seed(*p); return start().apply { tab() } }
    private fun MainActivity.tab() { findViewById<TabLayout>(R.id.main_tabs).getTabAt(1)!!.select(); idle() }
    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).isShown
    private fun MainActivity.rows() = texts(findViewById(R.id.product_list))
    /**
     * The PopupMenu only supplies a real MenuItem with the given id; it is never shown.
     */
    private fun MainActivity.item(id: Int) = PopupMenu(this, View(this)).menu.add(0, id, 0, "")
    /**
     * Opens the sheet by tapping a field, finds it by its fragment tag, types the text and presses
     * add, which copies the text back to that field.
     */
    private fun MainActivity.sheet(row: Int, s: String) {
        click(row)
        val v = (supportFragmentManager.findFragmentByTag("BOTTOM_SHEET_ADD_PRODUCT") as DialogFragment).requireView()
        v.findViewById<TextView>(R.id.bottom_sheet_edittext).text = s
        v.findViewById<View>(R.id.btn_add).performClick(); idle()
    }
    private fun press(s: String) {
        // findViewsWithText can match more than the button, so the first Button among the results
        // is the one clicked.
        val views = ArrayList<View>().also { getLatestDialog().window!!.decorView.findViewsWithText(it, s, View.FIND_VIEWS_WITH_TEXT) }
        views.first { it is Button }.performClick(); idle()
    }
    /**
     * Returns the raw stored JSON, or an empty string when nothing has been saved yet.
     */
    private fun stored() = app.getSharedPreferences("searchitems", 0).getString("search_items", "")!!
    /**
     * single() fails if the unique name holds more or fewer than one work entry.
     */
    private fun tracker() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PRODUCT_TRACKER").get().single().state

    @Test
    fun productsTab() {
        val a = products()
        // With no products, the empty state is shown and the battery warning stays hidden.
        assertEquals(listOf(true, false), listOf(a.shown(R.id.empty_state), a.shown(R.id.battery_optimization_warning_section)))
        // A last run three hours before now should read "Last search: 3h ago".
        DataManager.savePreferenceVal(app, "last_tracker_runtime", System.currentTimeMillis() - 3 * 3600000)
        seed(product(1, "A", true, false), product(2, "B", true, true).apply { searchDisabled = true }, product(3, "C"))
        a.tab()
        // B has two new matches and is paused, A has one and C has none, and the rows are expected
        // in that order, with new counts "2" and "1" as badges and none for C.
        assertEquals(listOf("B", terms, "paused", "2", "A", terms, "1", "C", terms), a.rows())
        assertEquals(listOf(false, "Last search: 3h ago"), listOf(a.shown(R.id.empty_state), a.text(R.id.last_search_text)))
        val tip = a.findViewById<TextView>(R.id.battery_optimization_warning_textview)
        val link = (tip.text as Spanned).getSpans(0, tip.length(), ClickableSpan::class.java).single()
        assertTrue(tip.isShown)
        // Choosing OK is expected to post notification id 2 and open the battery-optimisation
        // settings screen.
        link.onClick(tip); idle(); press("OK")
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2) != null)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        link.onClick(tip); idle(); press("Not Now")
        assertTrue(getTextOfLatestToast().startsWith("If you prefer not to"))
    }

    @Test
    fun addProduct() {
        val a = products()
        a.click(R.id.btn_add_product_bottom)
        a.click(R.id.search_term_guide_link)
        assertTrue(a.screen() is SearchTermGuideFragment)
        a.onBackPressed(); idle()
        // The comma-separated input is split and trimmed into "ssd" and "1tb", as the later check
        // of keywords shows.
        a.sheet(R.id.add_search_terms, "ssd, 1tb")
        a.click(R.id.btn_save)
        // Saving without a name only shows a toast and adds nothing to the list.
        assertEquals(listOf("Please enter a product name", 0), listOf(getTextOfLatestToast(), items.size))
        a.findViewById<TextView>(R.id.product_name).text = "Drive"
        a.sheet(R.id.add_ignored_terms, "used")
        a.click(R.id.btn_save)
        val p = items.single()
        assertEquals(listOf("Drive", listOf("ssd", "1tb"), listOf("used")), listOf(p.title, p.keywords, p.ignoreWords))
        // A saved product must reach storage, return to the list and leave the tracker work
        // enqueued.
        assertTrue(stored().contains("\"Drive\"") && a.screen() is SearchItemsFragment && tracker() == State.ENQUEUED)
        items.addAll(listOf(product(7, "B"), product(8, "C")))
        a.click(R.id.btn_add_product)
        // Three products are held in memory without PRO, so trying to add another brings up the
        // upgrade dialog instead of the editor.
        assertEquals("Dealert PRO Required", getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
    }

    @Test
    fun editProduct() {
        val a = products(product(1, "Drive", true))
        (a.screen() as SearchItemsFragment).onMenuItemClick(a.item(R.id.action_edit), items[0]); idle()
        // The editor opens filled in from the existing product.
        assertEquals(listOf("Drive", "ssd"), listOf(a.text(R.id.product_name), a.text(R.id.add_search_terms)))
        // A blank entry leaves no search terms, which saving rejects with a toast.
        a.sheet(R.id.add_search_terms, " ")
        a.click(R.id.btn_save)
        assertEquals("Please add at least one search term", getTextOfLatestToast())
        a.sheet(R.id.add_search_terms, "ssd, 2tb")
        a.click(R.id.btn_save)
        val p = items.single()
        // The edit keeps the product's id and its stored match while replacing the keywords.
        assertEquals(listOf(1, listOf("ssd", "2tb"), 1), listOf(p.id, p.keywords, p.itemMatches.size))
        assertTrue(stored().contains("2tb") && a.screen() is SearchItemsFragment)
    }

    @Test
    fun productMenu() {
        val a = products(product(1, "A", true, true))
        val f = a.screen() as SearchItemsFragment
        fun menu(id: Int) { f.onMenuItemClick(a.item(id), items[0]); idle() }
        menu(R.id.action_toggle_pause_searching)
        // Pausing is saved as searchDisabled, the row shows "paused", and the second call resumes
        // searching.
        assertTrue(stored().contains("\"searchDisabled\":true") && a.rows().contains("paused"))
        menu(R.id.action_toggle_pause_searching)
        menu(R.id.action_mark_all_as_read)
        // Marking all as read removes the new count, leaving only the name and terms in the row.
        assertEquals(listOf("A", terms), a.rows())
        assertFalse(stored().contains("\"isNew\":true"))
        menu(R.id.action_delete)
        (getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Confirming the delete empties the stored list to "[]", and with no products left the
        // tracker work is cancelled.
        assertEquals(listOf(true, "[]", State.CANCELLED), listOf(a.shown(R.id.empty_state), stored(), tracker()))
    }

    @Test
    fun productDetail() {
        // Three matches, of which the first two are new, so the pages open as New 2 and History 1.
        val a = products(product(1, "Drive", true, true, false).apply { keywords.add("1tb"); ignoreWords.add("used") })
        a.findViewById<RecyclerView>(R.id.product_list).getChildAt(0).performClick(); idle()
        val f = a.screen() as SpecificSearchItemFragment
        assertEquals(listOf("Search Terms: Ssd, 1tb", "Ignored Terms: Used"), listOf(a.text(R.id.searchterms_text), a.text(R.id.ignored_words_text)))
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        fun page(i: Int) = pager.getChildAt(i).findViewById<RecyclerView>(R.id.dealert_list)
        fun pages() = (0..1).map { "${pager.adapter!!.getPageTitle(it)} ${page(it).adapter!!.itemCount}" }
        assertEquals(listOf("New 2", "History 1"), pages())
        // Opening the detail saves every match as read, while the pages keep the split they had on
        // opening.
        assertFalse(stored().contains("\"isNew\":true"))
        val m = items[0].itemMatches
        fun menu(id: Int, i: Int) { f.onMenuItemClick(a.item(id), m[i]); idle() }
        menu(R.id.action_mark_as_new, 0)
        // All matches are now read in memory, so marking match 0 as new rebuilds the pages as New
        // 1 and History 2.
        assertEquals(listOf("New 1", "History 2"), pages())
        menu(R.id.action_mark_as_read, 0)
        menu(R.id.action_delete, 2)
        // Match 0 is read again and deleting match 2 leaves two matches, so the result is New 0
        // and History 2.
        assertEquals(listOf("New 0", "History 2"), pages())
        assertFalse(stored().contains("Drive2"))
        menu(R.id.action_share, 0)
        // Sharing starts a chooser whose wrapped intent carries the match link as EXTRA_TEXT.
        assertEquals(m[0].link, shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        page(1).getChildAt(1).performClick(); idle()
        // Tapping the second History row opens the link of m[1] with ACTION_VIEW.
        assertEquals(m[1].link, shadowOf(app).nextStartedActivity.takeIf { it.action == Intent.ACTION_VIEW }?.dataString)
        // A match without a link opens nothing, where no app would take its empty address.
        m[1].link = null
        // With this check on, Robolectric makes starts with no matching activity fail as they
        // would on a device.
        shadowOf(app).checkActivities(true)
        page(1).getChildAt(1).performClick(); idle()
        assertNull(shadowOf(app).nextStartedActivity)
        a.click(R.id.btn_edit_product)
        assertEquals("Drive", a.text(R.id.product_name))
    }
}
