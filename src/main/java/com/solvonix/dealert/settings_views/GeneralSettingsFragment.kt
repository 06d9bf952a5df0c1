/*
 * Builds the general settings screen: three checkboxes save their boolean preferences through
 * DataManager as soon as they change, and a night-theme switch opens a confirmation sheet whose
 * buttons are handled by ThemeSwitchPositiveClickListener and ThemeSwitchNegativeClickListener.
 * Listeners are attached in onActivityCreated before the stored values are loaded into the
 * widgets. As a result, loading a value that differs from the layout's initial state also runs the
 * save listener with that same value. Tapping a section row flips its checkbox, which reaches
 * storage through the same listener. The battery row is shown only when the app is not exempt from
 * battery optimization.
 */
package com.solvonix.dealert.settings_views

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.angads25.toggle.interfaces.OnToggledListener
import com.github.angads25.toggle.model.ToggleableView
import com.github.angads25.toggle.widget.LabeledSwitch
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.marcoscg.dialogsheet.DialogSheet

/**
 * Bundle keys for the two optional string arguments read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Settings screen for general app preferences.
 */
class GeneralSettingsFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onAttach only when the host context implements OnFragmentInteractionListener;
     * otherwise stays null.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_general_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val view = requireView()

        // Both the back arrow and the title pop the activity's fragment back stack, returning to
        // whatever entry was below this screen.
        view.findViewById<ImageView>(R.id.back_button)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }



        view.findViewById<TextView>(R.id.title)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        // Each checkbox writes its key to storage on every change, so no separate save step
        // exists; the context check skips the write if the fragment is no longer attached.
        view.findViewById<CheckBox>(R.id.general_settings_automarkasread_cb).setOnCheckedChangeListener { compoundButton, isChecked ->
            context?.let { DataManager.savePreferenceVal(it, "auto_mark_as_read", isChecked) };
        }

        view.findViewById<CheckBox>(R.id.general_settings_showwhatsnew_cb).setOnCheckedChangeListener { compoundButton, isChecked ->
            context?.let { DataManager.savePreferenceVal(it, "show_whats_new", isChecked) };
        }

        view.findViewById<CheckBox>(R.id.general_settings_battery_optimization_warning_cb).setOnCheckedChangeListener { compoundButton, isChecked ->
            context?.let { DataManager.savePreferenceVal(it, "battery_optimization_warning", isChecked) };
        }


        // The switch already shows its new state before the user answers; the sheet's negative
        // button flips it back, and the positive button applies and saves it.
        view.findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch).setOnToggledListener(object : OnToggledListener {

            override fun onSwitched(toggleableView: ToggleableView, isOn: Boolean) {
                // Made non-cancelable so the sheet cannot be dismissed without choosing one of its
                // two buttons.
                val dialogSheet = DialogSheet(context)
                    .setCancelable(false)

                dialogSheet.titleTextView.visibility = View.VISIBLE
                dialogSheet.titleTextView.text = "Theme switch requires app restart"

                dialogSheet.messageTextView.visibility = View.VISIBLE
                dialogSheet.messageTextView.text = "Dealert needs to restart to apply your changes to dark mode. Are you ready to restart now?"
                dialogSheet.setCancelable(false)
                dialogSheet.setRoundedCorners(false)

                // The listeners get the fragment rather than the switch and look the switch up
                // through requireView when clicked.
                dialogSheet.setPositiveButton("RESTART", ThemeSwitchPositiveClickListener(this@GeneralSettingsFragment))
                dialogSheet.setNegativeButton("Not Now", ThemeSwitchNegativeClickListener(this@GeneralSettingsFragment))

                dialogSheet.show()
            }
        })

        // Tapping anywhere on a row flips its checkbox, and the checkbox's own listener then saves
        // the new value; for example, tapping checkinterval_settings_section while
        // auto-mark-as-read is checked unchecks it and stores false.
        if (view.findViewById<LinearLayout>(R.id.checkinterval_settings_section) != null)
            view.findViewById<LinearLayout>(R.id.checkinterval_settings_section)
                .setOnClickListener {
                    view.findViewById<CheckBox>(R.id.general_settings_automarkasread_cb).isChecked =
                        !view.findViewById<CheckBox>(R.id.general_settings_automarkasread_cb).isChecked
                }

        if (view.findViewById<LinearLayout>(R.id.notification_settings_section) != null)
            view.findViewById<LinearLayout>(R.id.notification_settings_section)
                .setOnClickListener {
                    view.findViewById<CheckBox>(R.id.general_settings_showwhatsnew_cb).isChecked =
                        !view.findViewById<CheckBox>(R.id.general_settings_showwhatsnew_cb).isChecked
                }

        if (view.findViewById<LinearLayout>(R.id.battery_optimization_section) != null)
            view.findViewById<LinearLayout>(R.id.battery_optimization_section)
                .setOnClickListener {
                    view.findViewById<CheckBox>(R.id.general_settings_battery_optimization_warning_cb)
                        .isChecked =
                        !view.findViewById<CheckBox>(R.id.general_settings_battery_optimization_warning_cb).isChecked
                }


        // Runs before the DataManager flags below are read to set the widgets.
        context?.let { DataManager.refreshSettings(it) };

        // Setting isChecked fires the listener attached above only when the state actually
        // changes, which then saves the same value it was just loaded from.
        if (DataManager.AutoMarkAsReadEnabled)
            view.findViewById<CheckBox>(R.id.general_settings_automarkasread_cb).isChecked = true
        else
            view.findViewById<CheckBox>(R.id.general_settings_automarkasread_cb).isChecked = false

        if (DataManager.ShowWhatsNewEnabled)
            view.findViewById<CheckBox>(R.id.general_settings_showwhatsnew_cb).isChecked = true
        else
            view.findViewById<CheckBox>(R.id.general_settings_showwhatsnew_cb).isChecked = false


        if (DataManager.BatteryOptimizationWarning)
            view.findViewById<CheckBox>(R.id.general_settings_battery_optimization_warning_cb).isChecked = true
        else
            view.findViewById<CheckBox>(R.id.general_settings_battery_optimization_warning_cb).isChecked = false

        if (DataManager.ForceDarkMode)
            view.findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch).isOn = true
        else
            view.findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch).isOn = false


        // Asks the PowerManager whether this package is exempt from battery optimization; the row
        // and its checkbox are shown or hidden together.
        val powerManager = context?.getSystemService(Context.POWER_SERVICE) as PowerManager

        // Hide the battery optimization options when the app is already exempt
        if (powerManager.isIgnoringBatteryOptimizations(context?.packageName)) {
            view.findViewById<LinearLayout>(R.id.battery_optimization_section).visibility = View.GONE
            view.findViewById<CheckBox>(R.id.general_settings_battery_optimization_warning_cb).visibility = View.GONE
        }
        else {
            // Both are made visible here so the warning option is offered whenever the app is
            // still subject to battery optimization.
            view.findViewById<LinearLayout>(R.id.battery_optimization_section).visibility = View.VISIBLE
            view.findViewById<CheckBox>(R.id.general_settings_battery_optimization_warning_cb).visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the host as the listener only if it implements the interface; a host that does not is
     * still accepted and simply leaves listener null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Implemented by activities that host this fragment.
     */
    interface OnFragmentInteractionListener {

    }

}
