/*
 * Shows and edits three on/off settings of one deal site, found in DataManager.DealSites by an
 * integer argument. onCreate finds the site, and onActivityCreated fills three checkboxes from it
 * and attaches their listeners. Those listeners write a change back to the site only when PRO is
 * on, and otherwise undo it. Tapping a section row flips its box, which runs the same listener.
 * Edits change the site object held in DataManager.DealSites, and the whole list is saved when the
 * fragment detaches.
 */
package com.solvonix.dealert.dealsite_manager_view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.deals_view.DealSite
import com.solvonix.dealert.helpers.Helpers
import kotlinx.android.synthetic.main.fragment_specific_deal_site_manager.*

/**
 * A simple [Fragment] subclass for editing the settings of a single deal site.
 * Activities that contain this fragment may implement the
 * [SpecificDealSiteManagerFragment.OnFragmentInteractionListener] interface.
 */
class SpecificDealSiteManagerFragment : Fragment() {
    var listener: OnFragmentInteractionListener? = null

    var siteID: Int? = null
    var dealSite: DealSite? = null

    // Returns true at once under PRO. Otherwise it shows the upgrade dialog, but only while the
    // fragment is attached to an activity, and returns false.
    fun checkPro(): Boolean {
        if (!DataManager.IS_PRO) {
            activity?.let {
                Helpers.showGetProDialog(
                    it,
                    "Modifying deal sites requires Dealert PRO, which will include even more customization options for deal sites in future releases."
                )
            }
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt gives 0 when the key is missing, so a lookup with no argument matches only a
            // site whose ID is 0.
            siteID = it.getInt("param1")
            // A null result makes every later dealSite?.let skip, so the boxes keep their layout
            // defaults and edits are dropped.
            dealSite = DataManager.DealSites.firstOrNull { site -> site.ID == siteID }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        back_button?.setOnClickListener { activity?.supportFragmentManager?.popBackStack() }
        title?.setOnClickListener { activity?.supportFragmentManager?.popBackStack() }

        title?.text = dealSite?.name

        // The boxes are filled before any listener is attached, so setting their first values
        // never runs the PRO check or shows its dialog.
        dealSite?.let {
            // The !! throws if this site's flag is null.
            dealsitemanager_showondealstab_cb.isChecked = it.showOnFrontPage!!
        }
        dealSite?.let {
            dealsitemanager_showinlatestdeals_cb.isChecked = it.showInLatestFeeds!!
        }
        dealSite?.let {
            dealsitemanager_includeinproductsearch_cb.isChecked = it.searchForProducts!!
        }

        // Section taps further down toggle these boxes too, so they pass through this same check.
        // Without PRO, the deal site keeps its old value and the box goes back to it.
        dealsitemanager_showondealstab_cb?.setOnCheckedChangeListener { box, isChecked ->
            if (checkPro()) {
                // This writes to the shared list element itself, so the saved list picks up the
                // change.
                dealSite?.let { it.showOnFrontPage = isChecked }
            } else box.isChecked = !isChecked
        }

        dealsitemanager_showinlatestdeals_cb?.setOnCheckedChangeListener { box, isChecked ->
            if (checkPro()) {
                dealSite?.let { it.showInLatestFeeds = isChecked }
            } else box.isChecked = !isChecked
        }

        dealsitemanager_includeinproductsearch_cb?.setOnCheckedChangeListener { box, isChecked ->
            if (checkPro()) {
                dealSite?.let { it.searchForProducts = isChecked }
            } else box.isChecked = !isChecked
        }

        // Tapping anywhere in a section toggles its checkbox
        dealsitemanager_showondealstab_section?.setOnClickListener { dealsitemanager_showondealstab_cb.isChecked = !dealsitemanager_showondealstab_cb.isChecked }
        dealsitemanager_showinlatestdeals_section?.setOnClickListener { dealsitemanager_showinlatestdeals_cb.isChecked = !dealsitemanager_showinlatestdeals_cb.isChecked }
        dealsitemanager_includeinproductsearch_section?.setOnClickListener { dealsitemanager_includeinproductsearch_cb.isChecked = !dealsitemanager_includeinproductsearch_cb.isChecked }
    }

    // The synthetic view fields used in onActivityCreated resolve only after this view exists.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_specific_deal_site_manager, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    // This saves the whole list on every detach, even when nothing was changed.
    override fun onDetach() {
        super.onDetach()
        // Persist any changes made to the deal sites
        context?.let { DataManager.saveDealSitesList(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Optional callback interface for activities that contain this fragment.
     */
    interface OnFragmentInteractionListener
}
