/*
 * Shows the user's saved search items as a list and lets them add, open, edit, delete, pause or
 * mark each one as read, along with a status line and an optional battery-optimization prompt.
 * onCreateView loads the list from DataManager into searchItems, orders it with sortItems and
 * hands that same mutable list to SearchItemAdapter. Row menu actions change
 * DataManager.searchItems, persist it with saveSearchList, then re-sort and refresh the adapter.
 * Setup that uses requireView runs in onActivityCreated, so it needs onCreateView to have returned
 * a view first.
 */
package com.solvonix.dealert.dealert_view

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bunk3r.spanez.SpanEZ
import com.bunk3r.spanez.listeners.OnSpanClickListener
import com.bunk3r.spanez.locators.Word
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.DealertApp
import com.solvonix.dealert.R
import com.solvonix.dealert.add_new_dealert_view.AddNewDealertFragment
import com.solvonix.dealert.backgroundtasks.ProductTracker
import com.solvonix.dealert.helpers.Helpers
import com.solvonix.dealert.helpers.TimeAgo
import com.solvonix.dealert.settings_views.SettingsFragment
import com.marcoscg.dialogsheet.DialogSheet
import mehdi.sakout.fancybuttons.FancyButton

/**
 * Implements the adapter's menu-click callback, so every row's popup menu selection arrives in
 * onMenuItemClick.
 */
class SearchItemsFragment : Fragment(), SearchItemAdapter.IDealertItemMenuClick {
    /**
     * Set in onAttach only when the host activity implements the interface and cleared in
     * onDetach, so every use goes through a safe call.
     */
    private var listener: Helpers.Companion.OnFragmentInteractionListener? = null
    private var myAdapter: SearchItemAdapter? = null
    /**
     * Fixed at 1, so onCreateView picks LinearLayoutManager; any larger value would switch the
     * list to a grid with that many columns.
     */
    private val columnCount = 1
    /**
     * The adapter holds this same list instance, so sortItems refills it in place instead of
     * assigning a new list, and the adapter sees the change after notifyDataSetChanged.
     */
    private var searchItems: MutableList<SearchItem> = mutableListOf()

    /**
     * Free users may open the add form only while fewer than 3 items are stored. For example, with
     * 2 stored items it opens the form, and with 3 it shows the pro dialog. The count comes from
     * DataManager.searchItems, not from the local list.
     */
    private fun showAddSearchItemDialog() {
        if (DataManager.IS_PRO || DataManager.searchItems.size <3) {
            val fm = requireActivity().supportFragmentManager
            val transaction: FragmentTransaction = fm.beginTransaction()
            transaction.replace(
                R.id.frame_layout,
                AddNewDealertFragment(),
                "AddNewDealertFragment"
            )
            transaction.addToBackStack(null)
            // Unlike commit, this does not throw if the activity has already saved its state, but
            // the transaction may then be lost on restore.
            transaction.commitAllowingStateLoss()
        }else{
            activity?.let { Helpers.showGetProDialog(it,null) }
        }
    }

    /**
     * Runs after onCreateView, so requireView returns the inflated layout here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<FancyButton>(R.id.btn_add_product).setOnClickListener {
            showAddSearchItemDialog()
        }
        requireView().findViewById<FancyButton>(R.id.btn_add_product_bottom).setOnClickListener {
            showAddSearchItemDialog()
        }
        requireView().findViewById<ImageView>(R.id.settings_btn).setOnClickListener {
            val fm = requireActivity().supportFragmentManager
            val transaction: FragmentTransaction = fm.beginTransaction()
            transaction.replace(R.id.frame_layout, SettingsFragment(), "SETTINGS_FRAGMENT")
            transaction.addToBackStack(null)
            transaction.commit()
        }
        // Passing false shows the stored status text instead of "Searching...".
        updateLastTrackerRunTime(false)
        updateEmptyState()
        showBatteryOptimizationSection()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Helpers.Companion.OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_products_view, container, false)
        // The list is loaded and sorted before the adapter is built, so the first bind already
        // shows the ordered list.
        searchItems = DataManager.getSearchList(context).toMutableList()
        sortItems()
        // The trailing lambda handles row taps. It opens the detail fragment with the item's id
        // under the "search_item" key and puts it on the back stack.
        myAdapter = SearchItemAdapter(searchItems, this) {
            val fm = requireActivity().supportFragmentManager
            val fragmentByID = SpecificSearchItemFragment()
            val bundle = Bundle()
            bundle.putInt("search_item", it.id)
            fragmentByID.arguments = bundle
            val transaction: FragmentTransaction = fm.beginTransaction()
            transaction.replace(R.id.frame_layout, fragmentByID, "SPECIFIC_SEARCH_ITEM_FRAGMENT")
            transaction.addToBackStack(null)
            transaction.commit()
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.product_list)
        with(recyclerView) {
            layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }
            adapter = myAdapter
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Delete, mark-as-read and pause each save through DataManager.saveSearchList and then re-sort
     * and refresh the adapter. Edit only navigates, and the form it opens does the saving.
     */
    override fun onMenuItemClick(menuItem: MenuItem, searchItem: SearchItem) {
        when (menuItem.itemId)
        {
            R.id.action_edit ->
            {
                val fm = requireActivity().supportFragmentManager
                val transaction: FragmentTransaction = fm.beginTransaction()
                val fragmentByID = AddNewDealertFragment()
                val bundle = Bundle()
                // Edit reuses the add form. The id under the same "search_item" key tells that
                // form which stored item to load.
                bundle.putInt("search_item", searchItem.id)
                fragmentByID.arguments = bundle
                transaction.replace(R.id.frame_layout, fragmentByID, "findThisFragment")
                transaction.addToBackStack(null)
                transaction.commit()
            }
            R.id.action_delete ->
            {
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
                alertDialog.setTitle(Html.fromHtml("<b>Delete ${searchItem.title}?</b>"))
                alertDialog.setMessage("Are you sure you want to delete this item?  This cannot be undone.")
                alertDialog.setOnCancelListener { dialog -> dialog.dismiss()  }
                alertDialog.setPositiveButton("DELETE") { dialog, which ->
                    DataManager.searchItems.firstOrNull { it.id == searchItem.id }
                        .let {
                            // firstOrNull gives null when no stored item has this id. In that case
                            // nothing is removed, but the list is still saved and the view still
                            // refreshes.
                            if(it != null) DataManager.searchItems.remove(it)
                        }
                    DataManager.saveSearchList(requireContext())
                    searchItems.remove(searchItem)
                    // sortItems rebuilds searchItems from DataManager, so after this call the
                    // adapter's list matches the saved list.
                    sortItems()
                    myAdapter?.notifyDataSetChanged()
                    updateEmptyState()
                    // Asks the host to recount unread matches, since the deleted item's new
                    // matches no longer count.
                    listener?.onFragmentInteraction("updateUndreadCount")
                    ProductTracker.smartSchedule()
                    dialog.dismiss()
                }
                alertDialog.setNegativeButton("CANCEL") { dialog, which ->
                    dialog.dismiss()
                }
                alertDialog.show()
            }
            R.id.action_mark_all_as_read -> {
                // The item is looked up in DataManager by id so the change lands on the object
                // that saveSearchList writes, whichever instance the adapter row holds.
                val sItem = DataManager.searchItems[DataManager.searchItems.indexOfFirst { it.id == searchItem.id }]
                // With every isNew set to false, this item's new count drops to 0, so sortItems
                // moves it behind any item that still has new matches.
                sItem.itemMatches.forEach { it.isNew = false }
                DataManager.saveSearchList(requireContext())
                sortItems()
                myAdapter?.notifyDataSetChanged()
                listener?.onFragmentInteraction("updateUndreadCount")
            }
            R.id.action_toggle_pause_searching -> {
                val sItem = DataManager.searchItems[DataManager.searchItems.indexOfFirst { it.id == searchItem.id }]
                // Flips the flag, so choosing the action twice restores the original state.
                sItem.searchDisabled = !sItem.searchDisabled
                DataManager.saveSearchList(requireContext())
                sortItems()
                myAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * The time-ago text and the system's battery exemption can change while the fragment is in the
     * background, so both are refreshed on every resume.
     */
    override fun onResume() {
        super.onResume()
        updateLastTrackerRunTime(false)
        myAdapter?.notifyDataSetChanged()
        showBatteryOptimizationSection()
    }

    /**
     * Shows the warning only when the local list is non-empty,
     * DataManager.BatteryOptimizationWarning is true and the package is not already exempt from
     * battery optimization; otherwise it hides the section. It calls requireView, so it must only
     * run while the view exists.
     */
    fun showBatteryOptimizationSection(){
        if(searchItems.size != 0 && DataManager.BatteryOptimizationWarning && !(context?.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context?.packageName)){
            requireView().findViewById<LinearLayout>(R.id.battery_optimization_warning_section).visibility = View.VISIBLE

            // Bolds the closing phrase and makes it tappable; a tap opens the explanatory dialog
            // sheet.
            SpanEZ.from(requireView().findViewById<TextView>(R.id.battery_optimization_warning_textview))
                .withContent("To improve the background product tracker, disable battery optimizations for Dealert.")
                .style(Word("disable battery optimizations for Dealert.", true), Typeface.BOLD)
                .clickable(Word("disable battery optimizations for Dealert.", false), OnSpanClickListener {
                    val dialogSheet = DialogSheet(context)
                    dialogSheet.setCancelable(false)
                    dialogSheet.setTitle("Disable Battery Optimization")
                    dialogSheet.setMessage("In order for Dealert to work in the background reliably, you'll want to disable Android's battery optimization for Dealert.  Don't worry, this won't actually have any impact to your battery life.  Dealert is already optimized for efficient battery use.  It won't even show up in your battery stats.")
                    dialogSheet.setCancelable(false)
                    dialogSheet.setRoundedCorners(false)
                    dialogSheet.setPositiveButton(android.R.string.ok) {
                        // Channels exist only from API 26, and a notification posted there without
                        // a registered channel is not shown, so the channel is created before
                        // posting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Create the NotificationChannel
                            val name = "Battery Optimization Guide"
                            val descriptionText = "A notification to guide you through the process of disabling battery optimizations for Dealert."
                            val importance = NotificationManager.IMPORTANCE_HIGH
                            val channelId = "com.example.dealert.battery"
                            val mChannel = NotificationChannel(channelId, name, importance)
                            mChannel.description = descriptionText
                            // Register the channel with the system. You can't change the importance
                            // or other notification behaviors after this.
                            val notificationManager = requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.createNotificationChannel(mChannel)
                        }
                        // This must match the channel id registered above. Below API 26 the
                        // builder ignores it.
                        val channelId = "com.example.dealert.battery"
                        val builder = NotificationCompat.Builder(requireContext(), channelId)
                        builder.setSmallIcon(R.drawable.ic_dealert_logo)
                            .setContentTitle("Dealert Disable Battery Optimization Guide")
                            .setContentText("Tap on 'Not Optimized' (at the top) and choose All Apps  -  Then find Dealert and choose 'Don't Optimize'")
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                        val style = NotificationCompat.BigTextStyle()
                        style.bigText("Tap on 'Not Optimized' (at the top) and choose All Apps  -  Then find Dealert and choose 'Don't Optimize'")
                        builder.setStyle(style)
                        // The fixed notification id 2 means repeated taps replace the earlier
                        // guide notification instead of stacking new ones.
                        NotificationManagerCompat.from(requireContext()).notify(2, builder.build())
                        // The activity is started from the application instance rather than an
                        // activity, which is why FLAG_ACTIVITY_NEW_TASK is set. The intent opens
                        // the system list of battery optimization settings that the notification
                        // text explains.
                        DealertApp.instance.startActivity(
                            Intent(
                                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                            ).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        )
                    }
                    // Declining only shows a toast. The warning section stays visible until the
                    // setting changes or the warning is turned off.
                    dialogSheet.setNegativeButton("Not Now") {
                        context?.let { it1 -> Toast.makeText(it1, "If you prefer not to disable battery optimizations, you can hide these tooltips in Settings -> General.", Toast.LENGTH_LONG).show() }
                    }
                    dialogSheet.show()
                }).apply()

        }else{
            requireView().findViewById<LinearLayout>(R.id.battery_optimization_warning_section).visibility = View.GONE
        }
    }

    /**
     * Refills searchItems from DataManager, then orders it by number of new matches, highest
     * first, with ties broken by ascending id. For example, id 5 with 2 new, id 1 with 0 and id 3
     * with 0 sort as 5, 1, 3.
     */
    fun sortItems(){
        searchItems.clear()
        searchItems.addAll(DataManager.getSearchList(context).toMutableList())
        try{
            searchItems.sortWith(compareByDescending<SearchItem> { it.itemMatches.count { it.isNew } } .thenBy { it.id })
        }catch (ex:Exception){}
    }

    /**
     * Decides from the adapter's item count, so while the adapter is still null it takes the
     * non-empty branch. It also refreshes the battery section first, because that section depends
     * on the list size too.
     */
    fun updateEmptyState()
    {
        showBatteryOptimizationSection()
        if (myAdapter != null && myAdapter!!.itemCount == 0)
        {
            view?.findViewById<RecyclerView>(R.id.product_list)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.empty_state)?.visibility = View.VISIBLE
            view?.findViewById<FancyButton>(R.id.btn_add_product)?.visibility = View.GONE
            // The empty-state animation is made visible and started only in the empty case; the
            // non-empty branch leaves its state unchanged.
            requireView().findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.VISIBLE
            requireView().findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
        }else
        {
            view?.findViewById<RecyclerView>(R.id.product_list)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.empty_state)?.visibility = View.GONE
            view?.findViewById<FancyButton>(R.id.btn_add_product)?.visibility = View.VISIBLE
        }
    }

    /**
     * Checks the cases in order: an active fetch shows "Searching...", an empty stored list
     * prompts the user to add a product, a positive LastTrackerRunTime shows relative time, and
     * anything else shows the search hint.
     */
    fun updateLastTrackerRunTime(fetching: Boolean)
    {
        if (fetching)
        {
            view?.findViewById<TextView>(R.id.last_search_text)?.text= "Searching..."
            return
        }

        if (DataManager.searchItems.size == 0)
            view?.findViewById<TextView>(R.id.last_search_text)?.text = "Get started by adding a product"
        else if (DataManager.LastTrackerRunTime > 0)
        {
            val timeago = TimeAgo.getTimeAgo(DataManager.LastTrackerRunTime)
            // "just now" is shown without the word "ago", while any other value, such as "5
            // minutes", gets " ago" appended.
            if (timeago == "just now")
                view?.findViewById<TextView>(R.id.last_search_text)?.text= "Last search: $timeago"
            else
                view?.findViewById<TextView>(R.id.last_search_text)?.text= "Last search: $timeago ago"
        }
        else
            view?.findViewById<TextView>(R.id.last_search_text)?.text= "Press the magnifying glass to search"
    }
}
