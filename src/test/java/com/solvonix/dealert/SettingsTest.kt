/*
 * Tests the settings screens reached from MainActivity's settings button: general toggles and
 * night mode, deal site order and options, each row's target screen, the upgrade, about and
 * feedback screens, and saved state across a restart. DealSites objects, IS_PRO and the app's
 * night mode are shared across tests, so restore() puts all three back after each test. The base
 * class separately restores the stored site list before each test. Several tests compare
 * DataManager memory with the JSON saved in the "dealsites" preferences, so they can show whether
 * a change was only shown or also saved.
 */
package com.solvonix.dealert

import android.content.DialogInterface.*
import android.content.Intent
import android.graphics.*
import android.preference.PreferenceManager
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate.*
import androidx.recyclerview.widget.RecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener
import com.github.angads25.toggle.widget.LabeledSwitch
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.solvonix.dealert.dealert_view.*
import com.solvonix.dealert.deals_view.DealSite
import com.solvonix.dealert.deals_view.DealSiteAdapter
import com.solvonix.dealert.dealsite_manager_view.*
import com.solvonix.dealert.rss_parsing.Channel
import com.solvonix.dealert.settings_views.*
import com.solvonix.dealert.upgrade_to_pro_view.UpgradeToProFragment
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : DealertTestBase() {
    @After
    fun restore() {
        DataManager.IS_PRO = false
        // Puts the shared site list back in ID order for any test that reordered it.
        DataManager.DealSites.sortBy { it.ID }
        setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM)
    }

    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun MainActivity.back() { supportFragmentManager.popBackStack(); idle() }
    /**
     * Starts the activity, opens settings and then the given settings row.
     */
    private fun open(row: Int) = start().also { it.click(R.id.settings_btn); it.click(row) }
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)
    private fun version() = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
    private fun sites() = app.getSharedPreferences("dealsites", 0).getString("deal_sites", "")
    /**
     * Parses the stored sites and picks one by ID, throwing if it is missing.
     */
    private fun saved(id: Int) = Gson().fromJson(sites(), Array<DealSite>::class.java).first { it.ID == id }
    private fun site(id: Int) = DataManager.DealSites.first { it.ID == id }
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Depth-first search for a TextView whose text equals t exactly.
     */
    private fun View.find(t: String): View? = if (this is TextView && text.toString() == t) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(t) } }
    private fun tap(t: String) { dialog().window!!.decorView.find(t)!!.performClick(); idle() }
    private fun MainActivity.rv() = findViewById<DragDropSwipeRecyclerView>(R.id.deal_site_list_rv)
    private fun MainActivity.data() = (rv().adapter as DealSiteManagerItemAdapter).dataSet
    /**
     * The cast fails if no holder is bound at that adapter position.
     */
    private fun MainActivity.row(p: Int) = rv().findViewHolderForAdapterPosition(p) as DealSiteManagerItemAdapter.ViewHolder

    @Test
    fun generalSettings() {
        // An older saved version makes start show a dialog that mentions the current version.
        prefs().edit().putString("saved_app_version", "0.9").commit()
        start()
        assertTrue(texts(dialog().window!!.decorView).any { version() in it })
        val shown = ShadowDialog.getShownDialogs().size
        val act = open(R.id.btn_settings_general)
        // Opening general settings must not show another dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // Tapping a row toggles its box, which saves its setting.
        for ((row, key) in listOf(R.id.checkinterval_settings_section to "auto_mark_as_read",
            R.id.notification_settings_section to "show_whats_new", R.id.battery_optimization_section to "battery_optimization_warning")) {
            act.click(row)
            assertFalse(prefs().getBoolean(key, true))
            act.click(row)
            assertTrue(prefs().getBoolean(key, false))
        }
        val switch = act.findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch)
        switch.performClick(); idle()
        // Declining the restart prompt leaves the switch off.
        tap("Not Now")
        assertFalse(switch.isOn)
        switch.performClick(); idle()
        tap("RESTART")
        // Confirming sets MODE_NIGHT_YES and saves force_dark_mode.
        assertEquals(MODE_NIGHT_YES, getDefaultNightMode())
        assertTrue(prefs().getBoolean("force_dark_mode", false))
        // The next application start applies the saved mode.
        setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM)
        resetWorkManager()
        (app as DealertApp).onCreate()
        // Only the saved preference could have restored MODE_NIGHT_YES, since the mode was reset
        // just before.
        assertEquals(MODE_NIGHT_YES, getDefaultNightMode())
    }

    @Test
    fun dealSiteManagerOrder() {
        // As on a fresh install, no site has a sort order yet.
        DataManager.DealSites.forEach { it.sortOrder = -1 }
        // Site 1 hidden from the latest feeds is why the row's middle icon should have the red
        // tint.
        site(1).showInLatestFeeds = false
        DataManager.saveDealSitesList(app)
        // Names shown on the deals tab are kept so that a refused reorder can be shown to leave
        // them unchanged.
        val deals = DataManager.DealSites.filter { it.showOnFrontPage!! }.map { it.name }
        val act = open(R.id.btn_settings_dealsitemanager)
        // With every sortOrder equal, sortedBy keeps the list's order, and the manager must show
        // that order.
        assertEquals(DataManager.DealSites.sortedBy { it.sortOrder }.map { it.name }, act.data().map { it.name })
        val row = act.row(1)
        fun tint(c: Int) = PorterDuffColorFilter(app.getColor(c), PorterDuff.Mode.SRC_ATOP)
        assertEquals("Slickdeals", row.mTitleView.text.toString())
        assertEquals(listOf(R.color.colorPrimary, R.color.red, R.color.colorPrimary).map { tint(it) },
            listOf(row.mVisibleView, row.mLatestDealsVisible, row.mSearchView).map { it.colorFilter })

        // Moves the third site first as the stand-in's drag callback does, then leaves.
        fun drag() {
            // Moves the entry at index 2 to index 0.
            act.data().add(0, act.data().removeAt(2))
            @Suppress("UNCHECKED_CAST")
            (act.rv().dragListener as OnItemDragListener<DealSite>).onItemDropped(2, 0, act.data()[0])
            act.back()
        }
        val before = sites()
        drag()
        assertTrue(dialog().isShowing)
        // Without PRO, leaving after a drag shows a dialog and the stored sites stay byte for byte
        // the same.
        assertEquals(before, sites())
        dialog().dismiss()
        act.findViewById<TabLayout>(R.id.main_tabs).getTabAt(0)!!.select(); idle()
        // The deals tab still shows the order from before the drag.
        assertEquals(deals, (act.findViewById<RecyclerView>(R.id.dealsite_list).adapter as DealSiteAdapter).mValues.map { it.name })
        DataManager.IS_PRO = true
        act.click(R.id.settings_btn)
        act.click(R.id.btn_settings_dealsitemanager)
        // The manager reopens from the unchanged stored list, so the same move happens again, this
        // time with PRO.
        drag()
        // Once saved, the moved site with ID 2 gets sortOrder 0 and IDs 0 and 1 follow at 1 and 2.
        assertEquals(listOf(0, 1, 2), listOf(2, 0, 1).map { saved(it).sortOrder })
    }

    @Test
    fun dealSiteManagerSite() {
        val act = open(R.id.btn_settings_dealsitemanager)
        act.row(0).mItemWrapper.performClick(); idle()
        // Tapping row 0 only shows a toast mentioning "Latest Deals" and stays on the manager.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Latest Deals") && act.screen() is DealSiteManagerFragment)
        act.row(1).mItemWrapper.performClick(); idle()
        assertTrue(act.screen() is SpecificDealSiteManagerFragment)
        act.click(R.id.dealsitemanager_showondealstab_section)
        // Without PRO, the deals tab option shows a dialog and leaves site 1 on the front page.
        assertTrue(dialog().isShowing && site(1).showOnFrontPage!!)
        DataManager.IS_PRO = true
        act.click(R.id.dealsitemanager_includeinproductsearch_section)
        act.back()
        // With PRO, the product search toggle for site 1 is stored as off after leaving the
        // screen.
        assertFalse(saved(1).searchForProducts!!)
    }

    @Test
    fun settingsRowsOpenTheirScreens() {
        val act = start().also { it.click(R.id.settings_btn) }
        val label = { act.findViewById<TextView>(R.id.upgrade_to_pro_text).text.toString() }
        // The label should follow IS_PRO, changing after a return to settings.
        assertEquals("Upgrade to PRO", label())
        DataManager.IS_PRO = true
        for ((row, screen) in mapOf(R.id.btn_settings_general to GeneralSettingsFragment::class,
            R.id.btn_settings_dealsitemanager to DealSiteManagerFragment::class,
            R.id.btn_settings_upgrade_to_pro to UpgradeToProFragment::class, R.id.btn_settings_about to AboutFragment::class,
            R.id.btn_settings_send_feedback to SendFeedbackFragment::class,
            R.id.btn_settings_background_product_tracker to ProductTrackerSettingsFragment::class)) {
            act.click(row)
            // Each row must open exactly the mapped fragment class, and the screen pops back
            // before the next row.
            assertEquals(screen, act.screen()::class)
            act.back()
        }
        assertEquals("PRO License Validated", label())
    }

    @Test
    fun upgradeToProBuysNothing() {
        val act = open(R.id.btn_settings_upgrade_to_pro)
        assertTrue(texts(act.screen().requireView()).any { "Unlimited tracked products" in it })
        act.click(R.id.btn_purchase_pro)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Nothing was bought"))
        // The purchase button shows a toast and leaves IS_PRO unset.
        assertFalse(DataManager.IS_PRO)
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val shown = texts(open(R.id.btn_settings_about).screen().requireView())
        assertTrue("Dealert" in shown && shown.any { version() in it })
    }

    @Test
    fun sendFeedback() {
        val act = open(R.id.btn_settings_send_feedback)
        val message = act.findViewById<EditText>(R.id.sendfeedback_message)
        act.click(R.id.btn_send_feedback)
        // An empty message is refused with a toast before any dialog.
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast())
        message.setText("Great app")
        message.requestFocus()
        act.click(R.id.btn_send_feedback)
        (dialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(act.findViewById<EditText>(R.id.sendfeedback_email).isFocused)
        // Choosing the negative button moves focus to the email field and starts no activity.
        assertNull(shadowOf(act).nextStartedActivity)
        act.click(R.id.btn_send_feedback)
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idle()
        val sent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        // Choosing the positive button starts an ACTION_SENDTO intent whose text holds the
        // message.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Great app"))
    }

    @Test
    fun stateSurvivesRestart() {
        val s = site(3)
        fun set(t: Long, order: Int, on: Boolean) = s.run {
            readDateTime = t; sortOrder = order; showOnFrontPage = on; showInLatestFeeds = on; searchForProducts = on
        }
        set(1234L, 9, false)
        // Site 3 is saved with time 1234, order 9 and every flag off, and only then changed in
        // memory.
        DataManager.saveDealSitesList(app)
        DataManager.searchItems.add(SearchItem(7, "SSD", mutableListOf("ssd")).apply {
            itemMatches.add(Channel.RssItem().apply { title = "1TB SSD"; link = "https://deal.example/1"; isNew = false })
        })
        DataManager.saveSearchList(app)
        set(0L, 3, true)
        DataManager.searchItems.clear()
        // Memory was changed to 0, 3 and true, so the saved values can only come back if start
        // reloads sites and products from storage.
        start()
        assertEquals(listOf(1234L, 9, false, false, false),
            listOf(s.readDateTime, s.sortOrder, s.showOnFrontPage, s.showInLatestFeeds, s.searchForProducts))
        val item = DataManager.searchItems.single()
        val match = item.itemMatches.single()
        assertEquals(listOf(7, "SSD", listOf("ssd"), "1TB SSD", "https://deal.example/1", false),
            listOf(item.id, item.title, item.keywords, match.title, match.link, match.isNew))
    }
}
