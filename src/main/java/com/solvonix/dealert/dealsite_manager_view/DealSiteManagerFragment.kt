/*
 * Shows the deal sites in a two-column grid whose cards can be dragged but not swiped, ordered by
 * each site's sortOrder. Tapping a card opens SpecificDealSiteManagerFragment for that site's ID.
 * Dropping a card sets didResort, and for PRO users also rewrites every sortOrder in
 * DataManager.DealSites from the adapter's new order. onDetach reads didResort: a non-PRO user who
 * resorted gets the PRO dialog and nothing is saved, while in any other case the list is saved.
 */
package com.solvonix.dealert.dealsite_manager_view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.deals_view.DealSite
import com.solvonix.dealert.helpers.Helpers

/**
 * A simple [Fragment] subclass.
 */
class DealSiteManagerFragment : Fragment(), DealSiteManagerItemAdapter.IDealSiteItemMenuClick {
    private var listener: OnFragmentInteractionListener? = null
    private var myAdapter: DealSiteManagerItemAdapter? = null
    /**
     * Set by the first drop and never cleared, so one drag decides how onDetach behaves for this
     * instance.
     */
    private var didResort = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_deal_site_manager, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        // A non-PRO resort returns before the save, so the new order is not persisted;
        // super.onDetach still runs on both paths.
        if(didResort){
            if(!DataManager.IS_PRO) {
                activity?.let { Helpers.showGetProDialog(it, "Modifying the sort order of deal sites requires Dealert PRO, which will include even more customization options for deal sites in future releases.") }
                super.onDetach()
                return
            }
        }
        // The save is skipped if no context is available.
        context?.let { DataManager.saveDealSitesList(it) }
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The back arrow and the title both pop the back stack.
        view?.findViewById<ImageView>(R.id.back_button)?.setOnClickListener{activity?.supportFragmentManager?.popBackStack()}
        view?.findViewById<TextView>(R.id.title)?.setOnClickListener{activity?.supportFragmentManager?.popBackStack()}

        //pass the list to the adapter
        val dealSites = DataManager.getDealSitesList(context)
        // Ascending sort, so a sortOrder of 0 shows first.
        if(dealSites.size > 1) {
            dealSites.sortBy { it.sortOrder }
        }
        // The lambda receives the DealSite stored in the tapped card's tag.
        myAdapter = DealSiteManagerItemAdapter(dealSites, this) {
            // The site with ID 0 can only be dragged, never opened for editing.
            if(it.ID == 0){
                context?.let { ctx -> Toast.makeText(ctx, "Latest Deals cannot be edited, only dragged for sorting.", Toast.LENGTH_SHORT).show() }
            }
            else {
                // Adding to the back stack makes back return here, and the !! throws if the
                // fragment has no activity.
                activity!!.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.frame_layout,
                        SpecificDealSiteManagerFragment().apply {
                            // The detail fragment reads the site ID from "param1".
                            arguments = Bundle().apply { putInt("param1", it.ID) }
                        },
                        "findThisFragment"
                    )
                    .addToBackStack(null).commit()
            }
        }

        val dragDropSwipeRecyclerView = requireView().findViewById<DragDropSwipeRecyclerView>(R.id.deal_site_list_rv)

        dragDropSwipeRecyclerView.layoutManager = GridLayoutManager(dragDropSwipeRecyclerView.context, 2)
        dragDropSwipeRecyclerView.orientation = DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_UNCONSTRAINED_DRAGGING

        // We set the swipe flags configuration
        dragDropSwipeRecyclerView.orientation!!.swipeFlagsValue = dragDropSwipeRecyclerView.orientation!!.swipeFlagsValue xor
                ItemTouchHelper.LEFT
        // xor flips each bit instead of clearing it, so the result depends on the orientation's
        // current flags.
        dragDropSwipeRecyclerView.orientation!!.swipeFlagsValue = dragDropSwipeRecyclerView.orientation!!.swipeFlagsValue xor
                ItemTouchHelper.RIGHT

        // We set the adapter from which items will be populated
        dragDropSwipeRecyclerView.adapter = myAdapter
        dragDropSwipeRecyclerView.dragListener = object : OnItemDragListener<DealSite> {
            override fun onItemDragged(previousPosition: Int, newPosition: Int, item: DealSite) {
            }
            // Each site's sortOrder becomes its last index in the adapter's reordered dataSet. For
            // example, dropping the site at index 3 onto index 0 gives it 0 and moves the former
            // indices 0 to 2 to 1 to 3. A site missing from dataSet gets -1.
            override fun onItemDropped(initialPosition: Int, finalPosition: Int, item: DealSite) {
                // Store each site's position in the list as its sort order
                if(DataManager.IS_PRO) {
                    for (site in DataManager.DealSites) {
                        site.sortOrder = (myAdapter?.dataSet?.indexOfLast { it.ID == site.ID })!!
                    }
                }
                // This is set for non-PRO users too, so onDetach can show the dialog.
                didResort = true
            }

        }
    }


    /**
     * Has no members; onAttach keeps the host only if it implements it.
     */
    interface OnFragmentInteractionListener
}
