/*
 * Handles the theme sheet's "Not Now" button by flipping the night-theme switch back, undoing the
 * toggle the user just made without saving anything.
 */
package com.solvonix.dealert.settings_views

import android.view.View

import com.github.angads25.toggle.widget.LabeledSwitch
import com.solvonix.dealert.R
import com.marcoscg.dialogsheet.DialogSheet

class ThemeSwitchNegativeClickListener(private val fragment: GeneralSettingsFragment) : DialogSheet.OnNegativeClickListener {

    override fun onClick(dialogSheet: View?) {
        fragment.requireView().findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch).isOn = !fragment.requireView().findViewById<LabeledSwitch>(R.id.nighttheme_settings_switch).isOn

    }
}
