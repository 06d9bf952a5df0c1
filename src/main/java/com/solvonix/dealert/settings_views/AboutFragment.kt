/*
 * The back arrow and the title both pop the back stack, returning to whichever screen pushed this
 * one. The two labels are filled once the activity exists.
 */
package com.solvonix.dealert.settings_views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solvonix.dealert.R

/**
 * Shows the app's name and its version from the package manager.
 */
class AboutFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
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
        val context = requireContext()
        // Read each time the view is set up, so the label follows the installed package's
        // versionName.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        view.findViewById<TextView>(R.id.about_app_name).text = getString(R.string.app_name)
        view.findViewById<TextView>(R.id.about_version).text = "Version $version"
    }
}
