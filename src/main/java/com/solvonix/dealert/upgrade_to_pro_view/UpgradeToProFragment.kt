/*
 * Shows the PRO offer, with back navigation and a purchase button. The button's result only
 * decides whether a failure toast appears. PRO status is read from Billing.isProPurchased in
 * MainActivity.onCreate, so a purchase reaches DataManager.IS_PRO when that runs again.
 */
package com.solvonix.dealert.upgrade_to_pro_view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import billing.Billing
import com.solvonix.dealert.R

import mehdi.sakout.fancybuttons.FancyButton

/**
 * The PRO offer. The purchase goes to the billing stand-in; only a real purchase may make the app
 * PRO, so this screen never sets DataManager.IS_PRO.
 */
class UpgradeToProFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upgrade_to_pro, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val view = requireView()
        view.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        view.findViewById<TextView>(R.id.title).setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        view.findViewById<FancyButton>(R.id.btn_purchase_pro).setOnClickListener {
            // A true result shows nothing here; false shows the long toast.
            if (!Billing.purchasePro(requireActivity()))
                Toast.makeText(requireContext(), "The purchase was not completed. Nothing was bought.", Toast.LENGTH_LONG).show()
        }
    }
}
