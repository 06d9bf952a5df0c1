/*
 * Settings screen for the product tracker. It loads DataManager's current values into two switches
 * and an interval spinner, then writes each user change back through
 * DataManager.savePreferenceVal. Turning the tracker on or picking a new interval calls
 * ProductTracker.smartSchedule, while turning it off cancels the unique work named PRODUCT_TRACKER
 * through WorkManager. The spinner labels, the restore mapping and the save mapping all share one
 * index order, from 15 minutes up to 720 minutes. The back button and the title both pop the
 * activity's fragment back stack.
 */
package com.solvonix.dealert.dealert_view

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.work.WorkManager

import com.github.angads25.toggle.widget.LabeledSwitch
import com.jaredrummler.materialspinner.MaterialSpinner
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.backgroundtasks.ProductTracker

/**
 * A simple [Fragment] subclass holding the product tracker settings.
 */
class ProductTrackerSettingsFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null

    interface OnFragmentInteractionListener {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { it ->
            it.getString("param1")
            it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_product_tracker_settings, container, false)
    }

    /**
     * Wiring happens here because the view inflated in onCreateView exists by now; requireView
     * throws if it does not.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.back_button)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<TextView>(R.id.title)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        val checkIntervalSpinner = requireView().findViewById<MaterialSpinner>(R.id.check_interval_spinner)
        // Label order is the index order used by both when blocks. For example, index 3 is "2
        // Hours" and maps to 120 minutes.
        checkIntervalSpinner.setItems("15 Minutes", "30 Minutes", "1 Hour", "2 Hours", "4 Hours", "6 Hours", "12 Hours")
        val productTrackerSwitch = requireView().findViewById<LabeledSwitch>(R.id.product_tracker_switch)
        productTrackerSwitch.setOn(DataManager.IsProductTrackerEnabled)
        // Restores the saved interval. A value outside these seven, such as 90, matches no branch
        // and leaves the spinner's selection as it was.
        when(DataManager.CheckIntervalMinutes) {
            15 -> checkIntervalSpinner.selectedIndex = 0
            30 -> checkIntervalSpinner.selectedIndex = 1
            60 -> checkIntervalSpinner.selectedIndex = 2
            120 -> checkIntervalSpinner.selectedIndex = 3
            240 -> checkIntervalSpinner.selectedIndex = 4
            360 -> checkIntervalSpinner.selectedIndex = 5
            720 -> checkIntervalSpinner.selectedIndex = 6
        }

        val notificationSwitch = requireView().findViewById<LabeledSwitch>(R.id.notification_switch)
        notificationSwitch.setOn(DataManager.PTNotificationsEnabled)

        // The new setting is saved first, then work is started or stopped to match it.
        // this.context!! throws if the fragment has no context when the toggle fires.
        productTrackerSwitch.setOnToggledListener { toggleableView, isOn ->
            DataManager.savePreferenceVal(this.context!!, "product_tracker_enabled", isOn)
            if (isOn)
                ProductTracker.smartSchedule()
            else {
                WorkManager.getInstance().cancelUniqueWork("PRODUCT_TRACKER")
                Log.e("Dealert Product Tracker", "Stopped Worker: Turned off in Settings")
            }
        }

        // Stores the minutes for the chosen index, for example position 4 stores 240.
        // smartSchedule then runs after every selection, whatever index was chosen.
        checkIntervalSpinner.setOnItemSelectedListener { view, position, id, item ->
            when (position) {
                0 -> DataManager.savePreferenceVal(this.context!!, "check_interval_minutes", 15)
                1 -> DataManager.savePreferenceVal(this.context!!, "check_interval_minutes", 30)
                2 -> DataManager.savePreferenceVal(this.context!!, "check_interval_minutes", 60)
                3 -> DataManager.savePreferenceVal(this.context!!, "check_interval_minutes", 120)
                4 -> DataManager.savePreferenceVal(this.context!!, "check_interval_minutes", 240)
                5 -> DataManager.savePreferenceVal(this.context!!, "check_interval_minutes", 360)
                6 -> DataManager.savePreferenceVal(this.context!!, "check_interval_minutes", 720)
            }
            ProductTracker.smartSchedule()
        }

        // Only stores the flag. No work is rescheduled or cancelled, so the tracker keeps running
        // or stays stopped as it was.
        notificationSwitch.setOnToggledListener { toggleableView, isOn ->
            DataManager.savePreferenceVal(this.context!!, "product_tracker_notifications_enabled", isOn)
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // listener is set only when the host implements the interface; otherwise it stays null.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
    }
}
