/*
 * Shows one saved search's matches, split into a "New" page of items flagged isNew and a "History"
 * page of the rest, inside a two-page ViewPager with tabs. The search is found in DataManager by
 * the id passed in the arguments, and its matches feed two DealertListAdapter instances. The order
 * of setup matters: onCreate reads the id, onCreateView builds the adapters, and onActivityCreated
 * attaches the pager, whose pages hand their RecyclerViews back to this fragment. The item menu
 * deletes a match or changes its read state, saves the whole search list, then rebuilds both
 * adapters.
 */
package com.solvonix.dealert.dealert_view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.kekstudio.dachshundtablayout.DachshundTabLayout
import com.kekstudio.dachshundtablayout.indicators.LineMoveIndicator
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.add_new_dealert_view.AddNewDealertFragment
import com.solvonix.dealert.helpers.Helpers
import com.solvonix.dealert.rss_parsing.Channel

import mehdi.sakout.fancybuttons.FancyButton

import java.util.Date

class SpecificSearchItemFragment : Fragment(), DealertListAdapter.IDealertItemMenuClick {
    /**
     * Read from the "search_item" argument in onCreate, then matched against the ids in
     * DataManager.searchItems.
     */
    internal var searchItemID = 0
    private var searchItem: SearchItem? = null
    /**
     * Any value of 1 or less gives a vertical list; larger values give a grid with that many
     * columns.
     */
    var columnCount = 1

    private var unreadAdapter: DealertListAdapter? = null
    private var unreadList: RecyclerView? = null
    private var unreadListEmptyState: View? = null

    private var historyAdapter: DealertListAdapter? = null
    private var historyList: RecyclerView? = null
    private var historyListEmptyState: View? = null

    /**
     * The adapters get new filtered lists, so they don't share the search item's list. Re-sorting
     * and filtering each time keeps both pages in step after any change to the matches.
     */
    fun loadAdapters() {
        searchItem = DataManager.searchItems.firstOrNull { it.id == searchItemID }
        // Newest matches first; unparsable dates count as 0
        searchItem?.itemMatches?.sortByDescending {
            try { Date(it.pubDate).time } catch (e: Exception) { 0L }
        }

        // The lists fall back to empty when no search has the id, so both pages show their empty
        // state.
        unreadAdapter = DealertListAdapter(
            searchItem?.itemMatches?.filter { it.isNew }?.toMutableList() ?: mutableListOf(),
            this) {
            openUrl(it.link ?: "")
        }
        historyAdapter = DealertListAdapter(
            searchItem?.itemMatches?.filter { !it.isNew }?.toMutableList() ?: mutableListOf(),
            this) {
            openUrl(it.link ?: "")
        }

        loadUnreadList()
        loadHistoryList()

        // The host may use this to refresh its unread count, since the split between new and read
        // items may have just changed.
        listener?.onFragmentInteraction("updateUndreadCount")
    }

    fun loadHistoryList() {
        // Before the pager creates its pages these views are null and the safe calls do nothing.
        // The page builds the list later and calls this again.
        historyList?.layoutManager = if (columnCount <= 1)
            LinearLayoutManager(context) else GridLayoutManager(context, columnCount)
        historyList?.adapter = historyAdapter

        updateLists()
    }

    fun loadUnreadList() {
        unreadList?.layoutManager = if (columnCount <= 1)
            LinearLayoutManager(context) else GridLayoutManager(context, columnCount)
        unreadList?.adapter = unreadAdapter

        updateLists()
    }

    /**
     * Runs after onCreateView, so searchItem is already known when the title and term texts are
     * filled in.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.back_button)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<TextView>(R.id.title)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<TextView>(R.id.title).text = searchItem?.title
        // The editor gets only the id under "search_item" and finds the search itself. Adding the
        // move to the back stack means Back returns here.
        requireView().findViewById<FancyButton>(R.id.btn_edit_product).setOnClickListener {
            searchItem?.let{ searchItem ->
                val fragment = AddNewDealertFragment()
                val bundle = Bundle()
                bundle.putInt("search_item", searchItem.id)
                fragment.arguments = bundle
                activity!!.supportFragmentManager.beginTransaction()
                    .replace(R.id.frame_layout, fragment, "findThisFragment")
                    .addToBackStack(null)
                    .commit()
            }
        }

        // Attaching the adapter makes the pager build its pages, and that is when the RecyclerView
        // and empty-state fields get their values.
        pagerAdapter = DealertPagerAdapter(this)
        requireView().findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        requireView().findViewById<DachshundTabLayout>(R.id.tab_layout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.view_pager))
        val animatedIndicator = LineMoveIndicator(requireView().findViewById<DachshundTabLayout>(R.id.tab_layout))
        animatedIndicator.setEdgeRadius(9)
        requireView().findViewById<DachshundTabLayout>(R.id.tab_layout).setAnimatedIndicator(animatedIndicator)

        requireView().findViewById<TextView>(R.id.searchterms_text).text = "Search Terms: " + searchItem?.keywordDisplay

        // With ignoreWords whose text form is "[red, used car]", the brackets are cut and each
        // space-split word gets a capital first letter, giving "Red, Used Car". An empty
        // collection shows "none".
        requireView().findViewById<TextView>(R.id.ignored_words_text).text = "Ignored Terms: " + searchItem?.let { item ->
            if (item.ignoreWords.size == 0) "none" else item.ignoreWords.toString().substring(1, item.ignoreWords.toString().length - 1)
                .split(' ')
                .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only if the host activity implements the interface. Otherwise every
        // notice sent through it is skipped.
        if (context is Helpers.Companion.OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            searchItemID = it.getInt("search_item")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.fragment_specific_searchitem_view, container, false)

        // At this point the lists are not attached yet, so this only builds the adapters and sends
        // the count update.
        loadAdapters()

        // The adapters were built before this step, so for this visit the matches stay in the
        // pages they had on entry. Only the saved flags and the count change.
        if (DataManager.AutoMarkAsReadEnabled){
            searchItem?.itemMatches?.forEach { it.isNew = false }
            context?.let { DataManager.saveSearchList(it) }
            listener?.onFragmentInteraction("updateUndreadCount")
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * A match is found by its link, so when several share a link only the first one is changed.
     * The adapters are rebuilt even when no match is found.
     */
    override fun onMenuItemClick(menuItem: MenuItem, rssItem: Channel.RssItem) {

        when (menuItem.itemId) {
            R.id.action_share -> Helpers.shareUrl(context!!, rssItem);
            R.id.action_delete -> {
                // -1 stands in both when the link is not found and when there is no search item,
                // so the save is skipped in both cases.
                val index = searchItem?.itemMatches?.indexOfFirst { it.link == rssItem.link } ?: -1
                if (index != -1) {
                    searchItem?.itemMatches?.removeAt(index)
                    context?.let { DataManager.saveSearchList(it) }
                }

                loadAdapters()
            }

            R.id.action_mark_as_read -> {
                val index = searchItem?.itemMatches?.indexOfFirst { it.link == rssItem.link } ?: -1
                if (index != -1) {
                    searchItem?.itemMatches?.get(index)?.isNew = false
                    context?.let { DataManager.saveSearchList(it) }
                }

                loadAdapters()
            }

            R.id.action_mark_as_new -> {
                val index = searchItem?.itemMatches?.indexOfFirst { it.link == rssItem.link } ?: -1
                if (index != -1) {
                    searchItem?.itemMatches?.get(index)?.isNew = true
                    context?.let { DataManager.saveSearchList(it) }
                }

                loadAdapters()
            }
        }
    }

    /**
     * The browser gets the "new_window" extra set to true.
     */
    fun openUrl(url: String) {
        // A match without a link has nothing to open, and no app takes an empty address.
        if (url.isEmpty()) return
        val uriUrl = Uri.parse(url)
        val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)

        // Open the link in a new window
        val bundle = Bundle()
        bundle.putBoolean("new_window", true)
        launchBrowser.putExtras(bundle)

        // Start the activity
        startActivity(launchBrowser)
    }

    /**
     * Both adapters must exist before this runs, so it may only run after loadAdapters. Each page
     * shows its list when the count is above zero and its empty-state view when the count is zero.
     */
    fun updateLists() {
        unreadAdapter?.notifyDataSetChanged()
        val count = unreadAdapter!!.itemCount
        if (count > 0) {
            unreadListEmptyState?.visibility = View.GONE
            unreadList?.visibility = View.VISIBLE
        } else {
            unreadListEmptyState?.visibility = View.VISIBLE
            unreadList?.visibility = View.GONE
        }

        historyAdapter?.notifyDataSetChanged()
        val count2 = historyAdapter!!.itemCount
        if (count2 > 0) {
            historyListEmptyState?.visibility = View.GONE
            historyList?.visibility = View.VISIBLE
        } else {
            historyListEmptyState?.visibility = View.VISIBLE
            historyList?.visibility = View.GONE
        }
    }

    /**
     * Set in onAttach and cleared in onDetach, so notices sent while detached are dropped.
     */
    private var listener: Helpers.Companion.OnFragmentInteractionListener? = null
    /**
     * Set in onActivityCreated and never read after that.
     */
    private lateinit var pagerAdapter: DealertPagerAdapter

    /**
     * Builds both pages on demand and gives their views to the parent fragment's fields. Page 0
     * holds the unread list and page 1 holds the history list.
     */
    class DealertPagerAdapter(private val parentFragment: SpecificSearchItemFragment) : PagerAdapter() {
        override fun getCount(): Int {
            return 2
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the inflated layout as its key, so a page matches only its
            // own view.
            return view == `object`
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "New"
                1 -> "History"
                else -> "??"
            }
        }

        /**
         * Each call inflates a new layout and replaces the parent's stored views for that page.
         * The parent's load call then attaches the adapter and sets the visibility.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(parentFragment.context)
            val layout = inflater.inflate(R.layout.dealert_list, collection, false) as ViewGroup
            when (position) {
                0 -> {
                    parentFragment.unreadListEmptyState = layout.findViewById(R.id.empty_state)
                    // Only the New page changes its empty-state title. The History page keeps the
                    // title set in the layout.
                    layout.findViewById<TextView>(R.id.empty_state_title).text = "No New Matches Found"
                    parentFragment.unreadList = layout.findViewById(R.id.dealert_list)
                    parentFragment.loadUnreadList()
                }
                1 -> {
                    parentFragment.historyListEmptyState = layout.findViewById(R.id.empty_state)
                    parentFragment.historyList = layout.findViewById(R.id.dealert_list)
                    parentFragment.loadHistoryList()
                }
            }

            collection.addView(layout)
            return layout
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            // The parent's fields keep pointing at the removed views until instantiateItem runs
            // again for that position.
            collection.removeView(view as View)
        }
    }
}
