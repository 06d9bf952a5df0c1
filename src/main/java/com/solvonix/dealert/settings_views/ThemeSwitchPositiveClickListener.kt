/*
 * Handles the theme sheet's "RESTART" button: reads the night-theme switch, sets AppCompat's
 * default night mode from it and stores the choice under force_dark_mode.
 */
package com.solvonix.dealert.settings_views

import android.view.View
import androidx.appcompat.app.AppCompatDelegate

import com.github.angads25.toggle.widget.LabeledSwitch
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.marcoscg.dialogsheet.DialogSheet

class ThemeSwitchPositiveClickListener(private val fragment: GeneralSettingsFragment) : DialogSheet.OnPositiveClickListener {

    override fun onClick(dialogSheet: View?) {
        // On forces night mode; off falls back to following the system setting rather than forcing
        // day mode.
        if (fragment.requireView().findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch).isOn)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else if(!fragment.requireView().findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch).isOn)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        DataManager.savePreferenceVal(fragment.context!!, "force_dark_mode", fragment.requireView().findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch).isOn);

    }
}
