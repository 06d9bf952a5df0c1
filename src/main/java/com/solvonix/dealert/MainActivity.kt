/*
 * Hosts the two main screens in frame_layout behind a TabLayout: position 0 shows the deal list
 * and any other position shows the tracked products. Before building the tabs, onCreate loads
 * settings and the search list, reads PRO status from Billing and schedules the product tracker.
 * onResume and onPause keep DataManager.IsAppForegrounded in step with visibility. Fragments
 * report back through onFragmentInteraction, which either refreshes the Products tab's unread
 * count or forwards bottom-sheet text to the product form.
 */
package com.solvonix.dealert

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import billing.Billing
import com.google.android.material.tabs.TabLayout
import com.solvonix.dealert.add_new_dealert_view.AddNewDealertFragment
import com.solvonix.dealert.add_new_dealert_view.BottomSheetAddProductFragment
import com.solvonix.dealert.backgroundtasks.ProductTracker
import com.solvonix.dealert.dealert_view.SearchItemsFragment
import com.solvonix.dealert.deals_view.DealListFragment
import com.solvonix.dealert.helpers.Helpers

class MainActivity : AppCompatActivity(), Helpers.Companion.OnFragmentInteractionListener,
    BottomSheetAddProductFragment.OnAddNewProductFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        DataManager.refreshSettings(this)
        DataManager.getSearchList(this)
        DataManager.IS_PRO = Billing.isProPurchased(this)
        ProductTracker.smartSchedule()

        val tabs = findViewById<TabLayout>(R.id.main_tabs)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting a tab rebuilds the screen too, giving a fresh fragment and an empty back
            // stack.
            override fun onTabReselected(tab: TabLayout.Tab) = showTab(tab.position)
        })
        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // that was shown.
        if (savedInstanceState == null) {
            // Selecting tab 1 reaches showTab through the listener, while the else branch calls
            // showTab directly.
            if (intent.getBooleanExtra("is_from_dealert_found_notification", false)) tabs.getTabAt(1)?.select()
            else showTab(0)
        }
        updateUnreadCount()
        showWhatsNew()
    }

    override fun onResume() {
        super.onResume()
        DataManager.IsAppForegrounded = true
    }

    override fun onPause() {
        super.onPause()
        DataManager.IsAppForegrounded = false
    }

    private fun showTab(position: Int) {
        val fragment: Fragment = if (position == 0) DealListFragment() else SearchItemsFragment()
        // Every back-stack entry is dropped first, so a nested screen such as the product form
        // can't be popped back to over the new tab.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, fragment).commit()
    }

    // The Products tab shows how many matches of all products are still new.
    private fun updateUnreadCount() {
        // E.g. two products with 3 and 1 new matches give 4, shown as "Products (4)".
        val count = DataManager.searchItems.sumOf { item -> item.itemMatches.count { it.isNew } }
        findViewById<TabLayout>(R.id.main_tabs).getTabAt(1)?.text = if (count > 0) "Products ($count)" else "Products"
    }

    // A first install has no saved version, so only an update shows what's new.
    private fun showWhatsNew() {
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        if (DataManager.SavedAppVersion == version) return
        // A disabled setting also skips the dialog. Either way the version is saved below, so the
        // dialog shows at most once per version.
        if (DataManager.ShowWhatsNewEnabled && DataManager.SavedAppVersion.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("What's new in Dealert $version")
                .setMessage("Dealert was updated to version $version.")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        DataManager.savePreferenceVal(this, "saved_app_version", version)
    }

    // Both listeners share this method: the unread-count message, or the bottom sheet's text for
    // the product form on screen.
    override fun onFragmentInteraction(name: String) {
        // Any other string counts as sheet text. It is dropped when the fragment in frame_layout
        // isn't the product form.
        if (name == "updateUndreadCount") updateUnreadCount()
        else (supportFragmentManager.findFragmentById(R.id.frame_layout) as? AddNewDealertFragment)?.onBottomSheetText(name)
    }
}
