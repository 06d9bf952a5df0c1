/*
 * Shows the settings screen and turns each of its rows into navigation: a tap on a row swaps a new
 * destination fragment into the activity's R.id.frame_layout container and pushes that swap onto
 * the back stack, while the back arrow and the title pop the stack. onCreateView inflates the
 * layout first, so onActivityCreated can find the rows in view, attach the listeners and label the
 * upgrade row from DataManager.IS_PRO. onAttach keeps the hosting context as listener only when it
 * implements the nested interface.
 */
package com.solvonix.dealert.settings_views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.dealert_view.ProductTrackerSettingsFragment
import com.solvonix.dealert.dealsite_manager_view.DealSiteManagerFragment
import com.solvonix.dealert.upgrade_to_pro_view.UpgradeToProFragment

class SettingsFragment : Fragment() {
    /**
     * Set in onAttach only when the host context implements OnFragmentInteractionListener;
     * otherwise it stays null.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * This runs after onCreateView, so view is the inflated settings layout here; each lookup goes
     * through ?., so a row whose id is absent simply gets no click listener.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val backButton = view?.findViewById<ImageView>(R.id.back_button)
        backButton?.setOnClickListener {
            // Pops the transaction that brought this screen in, which shows the previous fragment
            // again.
            activity?.supportFragmentManager?.popBackStack()
        }
        val title = view?.findViewById<TextView>(R.id.title)
        // The title works as a second back control with the same effect as the arrow.
        title?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        val btnSettingsGeneral = view?.findViewById<RelativeLayout>(R.id.btn_settings_general)
        btnSettingsGeneral?.setOnClickListener {
            // Each tap builds a new fragment instance, and the tag lets the fragment manager find
            // it later by name.
            val generalSettingsFragment = GeneralSettingsFragment()
            // activity!! assumes the fragment is still attached when the tap arrives; if it is
            // detached, this throws.
            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            // replace removes whatever fragment sits in frame_layout, which is this settings
            // screen, before adding the new one.
            transaction.replace(
                R.id.frame_layout,
                generalSettingsFragment, "GENERAL_SETTINGS_FRAGMENT"
            )
            // Recording the replace with a null name means Back reverses it and brings this
            // settings screen back.
            transaction.addToBackStack(null)
            transaction.commit()
        }
        // The remaining rows follow the same replace-and-push pattern, each with its own
        // destination and tag.
        val btnSettingsDealSiteManager = view?.findViewById<RelativeLayout>(R.id.btn_settings_dealsitemanager)
        btnSettingsDealSiteManager?.setOnClickListener {
            val dealSiteManagerFragment = DealSiteManagerFragment()
            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(
                R.id.frame_layout,
                dealSiteManagerFragment, "DEAL_SITE_MANAGER_FRAGMENT"
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
        val btnSettingsUpgradeToPro = view?.findViewById<RelativeLayout>(R.id.btn_settings_upgrade_to_pro)
        btnSettingsUpgradeToPro?.setOnClickListener {
            val upgradeToProFragment = UpgradeToProFragment()
            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(
                R.id.frame_layout,
                upgradeToProFragment, "UPGRADE_TO_PRO_FRAGMENT"
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
        val btnSettingsAbout = view?.findViewById<RelativeLayout>(R.id.btn_settings_about)
        btnSettingsAbout?.setOnClickListener {
            val aboutFragment = AboutFragment()
            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(
                R.id.frame_layout,
                aboutFragment, "ABOUT_FRAGMENT"
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
        val btnSettingsSendFeedback = view?.findViewById<RelativeLayout>(R.id.btn_settings_send_feedback)
        btnSettingsSendFeedback?.setOnClickListener {
            val sendFeedbackFragment = SendFeedbackFragment()
            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(
                R.id.frame_layout,
                sendFeedbackFragment, "SEND_FEEDBACK_FRAGMENT"
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
        val btnSettingsBackgroundProductTracker = view?.findViewById<RelativeLayout>(R.id.btn_settings_background_product_tracker)
        btnSettingsBackgroundProductTracker?.setOnClickListener {
            val productTrackerSettingsFragment = ProductTrackerSettingsFragment()
            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(
                R.id.frame_layout,
                productTrackerSettingsFragment, "PRODUCT_TRACKER_SETTINGS_FRAGMENT"
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
        // The label is set each time this callback runs, so it shows the value DataManager.IS_PRO
        // has at that moment.
        if (DataManager.IS_PRO) {
            val upgrade_to_pro_text = view!!.findViewById<TextView>(R.id.upgrade_to_pro_text)
            upgrade_to_pro_text.setText("PRO License Validated")
        } else {
            val upgrade_to_pro_text = view!!.findViewById<TextView>(R.id.upgrade_to_pro_text)
            upgrade_to_pro_text.setText("Upgrade to PRO")
        }
    }

    interface OnFragmentInteractionListener

    /**
     * Reads the two string arguments under the keys in the companion object; getString gives null
     * for any key that was not supplied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val param1 = arguments!!.getString(ARG_PARAM1)
            val param2 = arguments!!.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }
}
