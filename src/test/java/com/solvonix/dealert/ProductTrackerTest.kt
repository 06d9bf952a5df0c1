/*
 * Tests the background product tracker in four steps: how its unique "PRODUCT_TRACKER" work is
 * scheduled, a job run in a fresh process, the tracker's settings screen, and the matching rules
 * of DataManager.checkForMatches. The job run reads served RSS feeds, saves the matches it finds
 * and posts a notification that reopens the products screen. DataManager's lists and sites are
 * shared objects, so trackerAndWorker puts the two feed addresses it replaces back in a finally
 * block. In that test the job is scheduled and the settings saved before memory is wiped, so the
 * run can only rebuild its state from what was stored.
 */
package com.solvonix.dealert

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import com.github.angads25.toggle.widget.LabeledSwitch
import com.jaredrummler.materialspinner.MaterialSpinner
import com.solvonix.dealert.backgroundtasks.ProductTracker
import com.solvonix.dealert.dealert_view.ProductTrackerSettingsFragment
import com.solvonix.dealert.dealert_view.SearchItem
import com.solvonix.dealert.dealert_view.SearchItemsFragment
import com.solvonix.dealert.rss_parsing.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProductTrackerTest : DealertTestBase() {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * get() blocks on the future, so the returned WorkInfo list is already settled when the caller
     * inspects it.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PRODUCT_TRACKER").get()

    private fun states() = work().map { it.state }

    /**
     * let only puts the two calls in order: smartSchedule runs first, its result is dropped, and
     * the work states are read afterwards.
     */
    private fun schedule() = ProductTracker.smartSchedule().let { states() }

    /**
     * Saving the list as well as adding to it matters, because the job run and a started activity
     * read the stored copy rather than memory.
     */
    private fun addProduct() = SearchItem(title = "SSD", keywords = mutableListOf("ssd")).also {
        DataManager.searchItems.add(it)
        DataManager.saveSearchList(app)
    }

    private fun rss(title: String, description: String = "", link: String = title) =
        Channel.RssItem().also { it.title = title; it.description = description; it.link = link }

    @Test
    fun trackerAndWorker() {
        addProduct()
        // The expected states are enabled with one product gives ENQUEUED, the preference off
        // gives CANCELLED, and an empty product list also gives CANCELLED even when enabled.
        assertEquals(listOf(ENQUEUED), schedule())
        DataManager.savePreferenceVal(app, "product_tracker_enabled", false)
        assertEquals(listOf(CANCELLED), schedule())
        DataManager.savePreferenceVal(app, "product_tracker_enabled", true)
        assertEquals(listOf(ENQUEUED), schedule())
        DataManager.searchItems.clear()
        assertEquals(listOf(CANCELLED), schedule())

        // Both sites' feeds hold matches, but the user keeps only the first in the product search.
        val (site, other) = DataManager.DealSites.filter { it.rssUrl.isNotEmpty() }
        // The original addresses are kept because the DealSite objects outlive this test and are
        // restored in finally.
        val urls = site.rssUrl to other.rssUrl
        try {
            // Two titles contain "ssd" and "Mouse" does not, so the expected saved matches are the
            // two SSD titles in feed order.
            site.rssUrl = serveRss(Triple("Samsung 1TB SSD", "", ""), Triple("Mouse", "", ""), Triple("Cheap SSD", "", ""))
            other.rssUrl = serveRss(Triple("Other SSD", "", ""), path = "/other")
            // Only `site` is saved with product search on; that stored flag is what the job run
            // should obey.
            DataManager.DealSites.forEach { it.searchForProducts = it === site }
            DataManager.saveDealSitesList(app)
            addProduct()
            schedule()
            // The WorkManager work is backed by exactly one JobScheduler job here, and its id and
            // extras are reused to start it by hand.
            val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
            assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.packageManager.getServiceInfo(job.service, 0).permission)

            // The system starts a new process for the job: the app's memory is gone, and DealertApp starts again.
            DataManager.DealSites.forEach { it.searchForProducts = true }
            DataManager.searchItems.clear()
            DataManager.IsAppForegrounded = false
            DataManager.IsDoingWork = false
            // WorkManager's static instances are cleared first, or DealertApp.onCreate could not
            // initialise it again.
            resetWorkManager()
            (app as DealertApp).onCreate()
            val service = Robolectric.setupService(SystemJobService::class.java)
            // Only the pending job's id and extras are filled in; the other arguments are null or
            // false.
            service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
            // The job ends only once the run has read the feeds and saved what it found.
            waitFor { shadowOf(service).isJobFinished }
            assertTrue(prefs.contains("last_tracker_runtime"))
        } finally {
            site.rssUrl = urls.first
            other.rssUrl = urls.second
        }
        // The list is read back from storage, and it holds one product because memory was cleared
        // before the single addProduct call.
        val saved = DataManager.getSearchList(app).single().itemMatches
        // "Mouse" has no keyword, and "Other SSD" is missing because its site was stored with
        // product search off.
        assertEquals(listOf("Samsung 1TB SSD", "Cheap SSD"), saved.map { it.title })

        // The notification uses the package name as its channel id and names the product in its
        // title.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("com.solvonix.dealert", notification.channelId)
        assertEquals("Dealert found a match for \"SSD\"!", shadowOf(notification).contentTitle)
        // Sending the content intent records a MainActivity start; building that activity from the
        // same intent must land on the products list.
        notification.contentIntent.send()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        assertTrue(activity.screen() is SearchItemsFragment)
    }

    @Test
    fun trackerSettings() {
        addProduct()
        val activity = start()
        activity.findViewById<View>(R.id.settings_btn).performClick()
        idle()
        activity.findViewById<View>(R.id.btn_settings_background_product_tracker).performClick()
        idle()
        assertTrue(activity.screen() is ProductTrackerSettingsFragment)

        // The switch reschedules at once, so the states are checked without idling the looper.
        val enable = activity.findViewById<LabeledSwitch>(R.id.product_tracker_switch)
        assertTrue(enable.isOn)
        enable.performClick()
        assertEquals(listOf(CANCELLED), states())
        assertFalse(prefs.getBoolean("product_tracker_enabled", true))
        enable.performClick()
        assertEquals(listOf(ENQUEUED), states())

        // The list leaves out the selected item (30 minutes, index 1): its row 1 is index 2.
        val spinner = activity.findViewById<MaterialSpinner>(R.id.check_interval_spinner)
        // Picking the second popup row selects "1 Hour", which should store 60 minutes and enqueue
        // work with a 60-minute interval.
        spinner.expand()
        (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, 1, 1)
        idle()
        assertEquals("1 Hour", spinner.text.toString())
        assertEquals(60, prefs.getInt("check_interval_minutes", 0))
        // Only the ENQUEUED entry is taken because the unique name can also list work left over
        // from the earlier switch toggles.
        val id = work().single { it.state == ENQUEUED }.id.toString()
        var interval = 0L
        // The spec is read on a separate thread, and join() makes sure interval is set before the
        // assertion runs.
        thread { interval = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id)!!.intervalDuration }.join()
        assertEquals(TimeUnit.MINUTES.toMillis(60), interval)

        activity.findViewById<LabeledSwitch>(R.id.notification_switch).performClick()
        assertFalse(prefs.getBoolean("product_tracker_notifications_enabled", true))
    }

    @Test
    fun checkForMatchesRules() {
        // With these two keywords both must appear in the text, as the "Samsung SSD" case below
        // shows, and "refurb" is rejected wherever it appears.
        val s = SearchItem(title = "SSD", keywords = mutableListOf("ssd", " 1tb"), ignoreWords = mutableListOf("refurb"))
        DataManager.searchItems.add(s)
        // The helper is true only when the result is exactly the one product; each match is also
        // added to s.itemMatches, which later cases depend on.
        fun matches(title: String, description: String = "", link: String = title) =
            DataManager.checkForMatches(rss(title, description, link)) == listOf(s)

        assertTrue(matches("Samsung 1TB SSD"))
        assertFalse(matches("Samsung SSD"))
        // Keywords can be split across title and description: "1tb" is in the description and
        // "ssd" in both.
        assertTrue(matches("Samsung drive", "1TB SSD"))
        assertFalse(matches("Refurb 1TB SSD"))
        // "refurbished" is rejected because it contains the ignored "refurb".
        assertFalse(matches("WD 1TB SSD", "refurbished"))
        // The link equals that of the first accepted match, so the item is not matched again even
        // though its title differs.
        assertFalse(matches("Samsung 1TB SSD!", link = "Samsung 1TB SSD"))
        s.ignoreDescriptions = true
        // Once descriptions are ignored, only the title counts, and "Crucial drive" holds neither
        // keyword.
        assertFalse(matches("Crucial drive", "1TB SSD"))
        s.searchDisabled = true
        assertFalse(matches("Crucial 1TB SSD"))
        s.searchDisabled = false
        // With 400 stored matches, a new match keeps the size at 400 by dropping "old 0" and
        // appending itself at the end.
        s.itemMatches = MutableList(400) { rss("old $it") }
        assertTrue(matches("Crucial 1TB SSD"))
        assertEquals(400, s.itemMatches.size)
        // The oldest match makes room, not the newest.
        assertEquals(listOf("old 1", "Crucial 1TB SSD"), listOf(s.itemMatches.first().title, s.itemMatches.last().title))
    }
}
