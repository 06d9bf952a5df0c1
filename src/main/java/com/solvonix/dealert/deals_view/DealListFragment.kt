/*
 * Shows the front-page deal sites as a two-column grid and opens other screens on tap. Each
 * navigation replaces the content of frame_layout and goes on the back stack, so Back returns to
 * this grid. The site list comes from DataManager and a tapped site is handed on as its index in
 * DataManager.DealSites.
 */
package com.solvonix.dealert.deals_view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.settings_views.SettingsFragment
import com.solvonix.dealert.specific_deal_site_view.SpecificDealSiteFragment
import com.solvonix.dealert.upgrade_to_pro_view.UpgradeToProFragment

class DealListFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private var myAdapter: DealSiteAdapter? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // requireView() works here because onCreateView has already returned the layout, and each
        // tap pushes a new fragment instance.
        requireView().findViewById<ImageView>(R.id.settings_btn).setOnClickListener {
            activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_layout, SettingsFragment(), "SETTINGS_FRAGMENT").addToBackStack(null).commit()
        }
        requireView().findViewById<TextView>(R.id.onsale_text).setOnClickListener {
            activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_layout, UpgradeToProFragment(), "UPGRADETOPRO_FRAGMENT").addToBackStack(null).commit()
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is kept only when the host activity implements the interface, otherwise it
        // stays null.
        if(context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_deal_view, container, false)
        var visibleRSS = DataManager.getDealSitesList(context)
        // Sorting comes before filtering, so visible sites keep their sortOrder ranking: orders 2,
        // 0, 1 are shown as 0, 1, 2.
        if (visibleRSS.size > 1) visibleRSS.sortBy { it.sortOrder }

        // The !! requires every site's showOnFrontPage to be set.
        visibleRSS = visibleRSS.filter { p->p.showOnFrontPage!! }.toMutableList()
        // The index is looked up by rssUrl in the full DataManager.DealSites rather than taken
        // from the grid position, since filtering shifts positions; with no match indexOfFirst
        // yields -1, which is passed on as is.
        myAdapter = DealSiteAdapter(visibleRSS) {
                dealSite ->
            val dealSiteIndex = DataManager.DealSites.indexOfFirst { site ->
                site.rssUrl == dealSite.rssUrl
            }

            val fragment = SpecificDealSiteFragment()
            val bundle = Bundle()
            bundle.putInt("dealSiteIndex", dealSiteIndex)
            fragment.arguments = bundle
            activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_layout, fragment, "SPECIFIC_DEAL_SITE_FRAGMENT").addToBackStack(null).commit()
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.dealsite_list)
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 2)
        recyclerView.adapter = myAdapter

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onDetach() {
        super.onDetach()
    }
    interface OnFragmentInteractionListener {
    }
}
