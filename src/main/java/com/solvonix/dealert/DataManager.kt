/*
 * Keeps app-wide state in a companion object: the built-in deal feeds, the user's saved searches,
 * and settings copied from SharedPreferences. Both lists are stored as Gson JSON in the private
 * preference files "dealsites" and "searchitems", while settings live in the default preferences.
 * getDealSitesList, getSearchList and refreshSettings load into the shared lists and fields,
 * checkForMatches updates searchItems as feed items arrive, and the save functions write those
 * same objects back. The getters return the shared lists themselves, so a caller's edits go
 * straight into what the next save writes.
 */
package com.solvonix.dealert

import android.content.Context
import android.graphics.drawable.Drawable
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvonix.dealert.dealert_view.SearchItem
import com.solvonix.dealert.deals_view.DealSite
import com.solvonix.dealert.rss_parsing.Channel

import java.lang.reflect.Type
import java.util.Locale

/**
 * Every member lives in the companion object, so all state is shared across the process and lasts
 * only as long as the process.
 */
class DataManager {
    companion object {
        /**
         * List position gives each site its default sortOrder in getDealSitesList, and saved
         * settings are matched to entries by ID, so keep each ID stable when adding or reordering
         * sites. The SmartCanucks flags read the device country only once, when the companion is
         * first initialized.
         */
        val DealSites = mutableListOf<DealSite>(
            DealSite(
                0,
                "Latest Deals", //NOT ACTUALLY A RSS FEED, BUT THIS SPECIAL ONLY
                "",
                "19d594",
                "19d594",
                0
            ),
            DealSite(
                1,
                "Slickdeals",
                "https://feeds.feedburner.com/SlickdealsnetFP?format=xml",
                "04568c",
                "04568c",
                0
            ),
            DealSite(
                2,
                "Techbargains",
                "https://www.techbargains.com/rss.xml",
                "f59821",
                "f59821",
                0
            ),
            DealSite(
                3,
                "Dealnews",
                "https://dealnews.a.ssl.fastly.net/dealnews/rss/todays-edition.xml",
                "4f99f2",
                "4f99f2",
                0
            ),
            DealSite(
                4,
                "BensBargains",
                "https://bensbargains.com/rss/",
                "3a448a",
                "3a448a",
                0
            ),
            DealSite(
                5,
                "DealsPlus All",
                "https://feeds.feedburner.com/dealspl/all",
                "ae97c3",
                "ae97c3",
                0
            ),
            DealSite(
                6,
                "DealsPlus",
                "https://feeds.feedburner.com/dealsplus",
                "ae97c3",
                "ae97c3",
                0
            ),
            DealSite(
                7,
                "eDealInfo",
                "https://feeds.feedburner.com/edealinfo/alldeals",
                "4d97f0",
                "4d97f0",
                0
            ),
            DealSite(
                9,
                "Fabulessly Frugal",
                "https://fabulesslyfrugal.com/deals/feed/",
                "f0719c",
                "f0719c",
                0
            ),
            DealSite(
                10,
                "r/BuildAPCSales",
                "https://www.reddit.com/r/buildapcsales/new.rss",
                "bbbbbb",
                "bbbbbb",
                0,
                true
            ),
            DealSite(
                11,
                "r/GameDeals",
                "https://www.reddit.com/r/gamedeals/new.rss",
                "bbbbbb",
                "bbbbbb",
                0,
                true
            ),
            DealSite(
                12,
                "CheapShark",
                "https://www.cheapshark.com/api/1.0/deals?output=rss&sortBy=recent&onSale=1&lowerPrice=5",
                "2c4267",
                "2c4267",
                0,
                showInLatestFeeds = false
            ),
            DealSite(
                13,
                "SmartCanucks",
                "https://feeds2.feedburner.com/smartcanucks",
                "9c5959",
                "9c5959",
                0,
                showInLatestFeeds = Locale.getDefault().country == "CA",
                showOnFrontPage = Locale.getDefault().country == "CA",
                searchForProducts = Locale.getDefault().country == "CA"
            ),
            DealSite(
                14,
                "Dealcatcher",
                "https://rss.dealcatcher.com/rss.xml",
                "9e3162",
                "9e3162",
                0
            ),
            DealSite(
                15,
                "GottaDeal",
                "https://feeds.feedburner.com/GottaDealRSS",
                "327694",
                "327694",
                0
            )
        )
        /**
         * getSearchList refills this list in place, checkForMatches adds matches to its entries,
         * and saveSearchList serializes it.
         */
        val searchItems = mutableListOf<SearchItem>()

        /**
         * refreshSettings reloads these fields down to ForceDarkMode, except IsAppForegrounded and
         * IS_PRO. The initial values here equal the defaults it uses when a key is missing.
         */
        var LastTrackerRunTime = 0L
        var AutoMarkAsReadEnabled = true
        var ShowWhatsNewEnabled = true
        var IsProductTrackerEnabled = true
        var PTNotificationsEnabled = true
        var CheckIntervalMinutes = 30
        /**
         * Only in memory: no function here loads or saves it.
         */
        var IsAppForegrounded = false
        var IS_PRO = false //Has Google Play verified user's premium
        var SavedAppVersion = ""
        var BatteryOptimizationWarning = true
        var ForceDarkMode = false
        /**
         * Only in memory, like IsAppForegrounded.
         */
        var IsDoingWork = false

        /**
         * Returns the searches that gained this item as a new match, and stores the item in each
         * one's itemMatches. Results stay in memory until saveSearchList runs, and searchItems
         * must already be loaded by getSearchList or nothing matches.
         */
        fun checkForMatches(item: Channel.RssItem): List<SearchItem> {
            val matchedSearchItems = arrayListOf<SearchItem>()

            for(searchItem in searchItems) {
                val keywords = searchItem.keywords
                val ignoreWords = searchItem.ignoreWords

                if(searchItem.searchDisabled) continue
                // Without this skip, a search with no keywords would pass the check below with 0
                // == 0 and match every item.
                if(keywords.size <= 0) continue

                var successfulKeywords = 0
                var successfulIgnoreKeywords = 0
                // Matching ignores case under the default locale and trims each keyword. For
                // example, keywords ["ssd", "1tb"] against the title "Samsung 1TB SSD" both hit,
                // so successfulKeywords becomes 2.
                for (keyword in keywords) {
                    //A search is successful when:
                    //  the keyword is contained in the title
                    //    OR the keyword is in the description AND ignore descriptions is disabled
                    if (item.title?.lowercase(Locale.getDefault())
                            ?.contains(keyword.lowercase(Locale.getDefault()).trim()) == true
                        ||
                        (!searchItem.ignoreDescriptions
                                && item.description?.lowercase(Locale.getDefault())
                            ?.contains(keyword.lowercase(Locale.getDefault()).trim()) == true)
                    ) {
                        //but then with an ignore word, a search becomes unsuccessful when:
                        //  the ignore word is in the title
                        //    OR the ignore word is in the description
                        for (ignoreWord in ignoreWords) {
                            // Blank ignore words are skipped, since an empty substring is found in
                            // every text. Ignore words always check the description, even when
                            // ignoreDescriptions is set.
                            if(ignoreWord.isNotBlank() &&
                                (item.title?.lowercase(Locale.getDefault())
                                    ?.contains(ignoreWord.lowercase(Locale.getDefault()).trim()) == true
                                            || item.description?.lowercase(Locale.getDefault())
                                    ?.contains(ignoreWord.lowercase(Locale.getDefault()).trim()) == true)
                            ) successfulIgnoreKeywords++
                        }
                        // This counts each keyword that hit, so a duplicated keyword is counted
                        // twice and is also counted twice in keywords.size.
                        successfulKeywords++
                    }
                }

                // Every keyword must hit and no ignore word may appear. Ignore words are only
                // checked for keywords that hit, so one ignore hit under any keyword rejects the
                // item.
                if (successfulKeywords == keywords.size && successfulIgnoreKeywords == 0) {
                    // Items are treated as the same by link alone, so a feed item seen again on a
                    // later fetch is not added twice.
                    val linkExists = searchItem.itemMatches.any { it.link == item.link }
                    if(!linkExists) { //DO NOT ADD EXISTING DUPLICATES
                        // At 400 entries, the oldest by date (the first stored among equal dates)
                        // is removed before the append, so the count stays at 400. The detail screen
                        // sorts the stored list, so its order alone does not tell the oldest.
                        if (searchItem.itemMatches.size >= 400) searchItem.itemMatches.remove(searchItem.itemMatches.minBy { it.getLongDate() }) //Max of 400 entries
                        // The item is added to this search's matches even if other searches also
                        // match it.
                        searchItem.itemMatches.add(item)

                        // Each search is added at most once per call, because the outer loop
                        // visits it once and this runs only after a new item was added.
                        matchedSearchItems.add(searchItem)
                    }
                }
            }

            return matchedSearchItems
        }

        /**
         * Merges the saved per-site settings into the built-in DealSites and returns that same
         * shared list.
         */
        fun getDealSitesList(context: Context?): MutableList<DealSite> {
            try {
                val sharedPref = context?.getSharedPreferences("dealsites", Context.MODE_PRIVATE)
                val gson = Gson()
                val json = sharedPref?.getString("deal_sites", "")
                val type: Type = object : TypeToken<MutableList<DealSite>>() {}.type
                // With no saved JSON or a null context, Gson yields null and this cast throws. The
                // catch then returns DealSites with the settings it already holds.
                val myList = gson.fromJson(json, type) as MutableList<DealSite>

                //Handle List and Object Differences
                DealSites.forEachIndexed { index, dealsite ->
                    val myListItem = myList.find { it.ID == dealsite.ID }

                    // A site with no saved entry has its readDateTime reset to 0.
                    dealsite.readDateTime = myListItem?.readDateTime ?: 0L

                    // A saved order of -1, or no saved entry, falls back to the list position. For
                    // example, the site at index 3 gets 3, but with a saved sortOrder of 7 it gets
                    // 7.
                    if (myListItem?.sortOrder == -1)
                        dealsite.sortOrder = index
                    else
                        dealsite.sortOrder = myListItem?.sortOrder ?: index

                    // This sits inside the loop, so the whole stored JSON is logged once for each
                    // built-in site.
                    context?.log(json.toString())

                    // Saved flags are copied onto every site except when the saved entry is named
                    // "Latest Deals". When there is no saved entry, the ?.let calls do nothing and
                    // the built-in flags stay.
                    if(myListItem?.name != "Latest Deals") {
                        myListItem?.showOnFrontPage?.let { dealsite.showOnFrontPage = it }
                        myListItem?.showInLatestFeeds?.let { dealsite.showInLatestFeeds = it }
                        myListItem?.searchForProducts?.let { dealsite.searchForProducts = it }
                    }
                }

                // Saved entries whose IDs are not in DealSites are dropped, since only the
                // built-in list is returned.
                return DealSites
            } catch (ex: Exception) {
                // If the merge throws partway through, sites already processed keep their merged
                // values.
                return DealSites
            }
        }

        /**
         * Picks a logo by exact site name, so renaming a site in DealSites needs the same change
         * here. Both DealsPlus entries share one drawable, as do both reddit feeds.
         */
        fun getLogoForDealSite(context: Context, dealSite: DealSite): Drawable? {
            when (dealSite.name){
                "Newegg" -> return context.resources.getDrawable(R.drawable.newegg_logo)
                "Slickdeals" -> return context.resources.getDrawable(R.drawable.slickdeals_logo)
                "Techbargains" -> return context.resources.getDrawable(R.drawable.techbargains_logo)
                "HotDealsClub" -> return context.resources.getDrawable(R.drawable.hotdealsclub_logo)
                "eDealInfo" -> return context.resources.getDrawable(R.drawable.edealinfo_logo)
                "Latest Deals" -> return context.resources.getDrawable(R.drawable.latestdeals_logo)
                "r/GameDeals" -> return context.resources.getDrawable(R.drawable.reddit_logo)
                "BensBargains" -> return context.resources.getDrawable(R.drawable.bensbargains_logo)
                "r/BuildAPCSales" -> return context.resources.getDrawable(R.drawable.reddit_logo)
                "GottaDeal" -> return context.resources.getDrawable(R.drawable.gotta_deal)
                "CheapShark" -> return context.resources.getDrawable(R.drawable.cheapshark_logo)
                "DealsPlus All" -> return context.resources.getDrawable(R.drawable.dealsplus_logo)
                "Dealcatcher" -> return context.resources.getDrawable(R.drawable.dealcatcher_logo)
                "SmartCanucks" -> return context.resources.getDrawable(R.drawable.smartcanucks_logo)
                "Dealnews" -> return context.resources.getDrawable(R.drawable.dealnews_logo)
                "DealsPlus" -> return context.resources.getDrawable(R.drawable.dealsplus_logo)
                "Fabulessly Frugal" -> return context.resources.getDrawable(R.drawable.fablesslyfrugal_logo)
            }

            // Any name without a branch above gets no logo.
            return null
        }

        /**
         * Loads the saved searches into the shared searchItems list and returns that same list.
         */
        fun getSearchList(context: Context?): List<SearchItem> {
            try {
                val sharedPref = context?.getSharedPreferences("searchitems", Context.MODE_PRIVATE)
                val gson = Gson()
                val json = sharedPref?.getString("search_items", "")
                val type: Type = object : TypeToken<List<SearchItem>>() {}.type
                // A missing or unreadable save throws here, before clear runs, so searchItems
                // keeps its previous contents and the caller gets a new empty list.
                val myList = gson.fromJson(json, type) as List<SearchItem>

                searchItems.clear()
                searchItems.addAll(myList)
                return searchItems
            }
            catch (ex:Exception){ return emptyList() }
        }

        /**
         * Copies the default preferences into the companion fields. savePreferenceVal calls it
         * after each write, so these keys must match the ones used there.
         */
        fun refreshSettings(context: Context){
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            IsProductTrackerEnabled = settings.getBoolean("product_tracker_enabled", true)
            PTNotificationsEnabled = settings.getBoolean("product_tracker_notifications_enabled", true)
            CheckIntervalMinutes = settings.getInt("check_interval_minutes", 30)
            LastTrackerRunTime = settings.getLong("last_tracker_runtime", 0L)
            AutoMarkAsReadEnabled = settings.getBoolean("auto_mark_as_read", true)
            ShowWhatsNewEnabled = settings.getBoolean("show_whats_new", true)
            // toString turns the platform String? from getString into the non-null String the
            // field needs.
            SavedAppVersion = settings.getString("saved_app_version", "").toString()
            BatteryOptimizationWarning = settings.getBoolean("battery_optimization_warning", true)
            ForceDarkMode = settings.getBoolean("force_dark_mode", false)
        }

        /**
         * Writes DealSites, including each site's readDateTime, sortOrder and flags, as JSON that
         * getDealSitesList reads back.
         */
        fun saveDealSitesList(context: Context): Boolean {
            // An empty list is never written, so an empty in-memory list cannot overwrite a saved
            // one.
            if (DealSites.size == 0)
                return false

            try {
                val sharedPref = context.getSharedPreferences("dealsites", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                val gson = Gson()
                val json = gson.toJson(DealSites)
                editor.putString("deal_sites", json)
                // commit writes synchronously, but its result is ignored, so true only means no
                // exception was thrown.
                editor.commit()
                return true
            } catch (e: Exception) {
                context.toast(e.toString())
                return false
            }
        }

        /**
         * Only Int, String, Boolean and Long values are written, and each is committed
         * synchronously. Any other type is skipped silently, but the settings are still reloaded.
         */
        fun savePreferenceVal(context: Context, key: String, value: Any) {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            if (value is Int)
                settings.edit().putInt(key, value).commit()
            else if (value is String)
                settings.edit().putString(key, value).commit()
            else if (value is Boolean)
                settings.edit().putBoolean(key, value).commit()
            else if (value is Long)
                settings.edit().putLong(key, value).commit()
            // After the reload, the matching companion field holds the new value at once, but only
            // for keys that refreshSettings reads.
            refreshSettings(context)
        }

        /**
         * Persists the current searchItems, including changes checkForMatches made. Until this
         * runs, those changes exist only in memory.
         */
        fun saveSearchList(context: Context): Boolean {
            try {
                val sharedPref = context.getSharedPreferences("searchitems", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                val gson = Gson()
                val json = gson.toJson(searchItems)
                editor.putString("search_items", json)
                editor.commit()
                return true
            } catch (e: java.lang.Exception) {
                context.toast(e.toString())
                return false
            }
        }
    }
}
