/*
 * A bottom-sheet dialog that shows one text field, pre-filled from an optional "param1" argument.
 * When the button is tapped, it passes the entered text to the host activity and closes. The calls
 * run in lifecycle order. onAttach captures the host as the listener. onCreate reads the argument.
 * onCreateView inflates the layout. onActivityCreated fills the field and wires the button.
 * isEditing must be set before onActivityCreated runs for the button to be relabelled.
 */
package com.solvonix.dealert.add_new_dealert_view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solvonix.dealert.R

import mehdi.sakout.fancybuttons.FancyButton

class BottomSheetAddProductFragment : BottomSheetDialogFragment() {
    /**
     * Set only when the host context implements the interface, and cleared in onDetach. While it
     * is null, a tap closes the sheet without delivering the text.
     */
    private var listener: OnAddNewProductFragmentInteractionListener? = null
    private var param1: String? = null
    /**
     * Read once, during view setup. Changing it afterwards does not relabel the button.
     */
    var isEditing: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_bottom_sheet_add_product,
            container,
            false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<EditText>(R.id.bottom_sheet_edittext).setText(param1)
        // Puts the cursor after the pre-filled text. For example, "milk" places it at 4, and a
        // null argument gives 0.
        requireView().findViewById<EditText>(R.id.bottom_sheet_edittext).setSelection(param1?.length ?: 0)

        // The text is read at tap time, and the sheet is dismissed whether or not a listener
        // received it.
        requireView().findViewById<FancyButton>(R.id.btn_add).setOnClickListener {
            if (listener != null)
                listener!!.onFragmentInteraction(requireView().findViewById<EditText>(R.id.bottom_sheet_edittext).text.toString())

            dismiss()
        }

        if (isEditing) {
            requireView().findViewById<FancyButton>(R.id.btn_add).setText("Save Changes")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.get returns Any?, so a non-String value stored under this key would throw
            // ClassCastException here.
            param1 = it.get("param1") as String?
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnAddNewProductFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnAddNewProductFragmentInteractionListener {
        fun onFragmentInteraction(text: String)
    }
}
