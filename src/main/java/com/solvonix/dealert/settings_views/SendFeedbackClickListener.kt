/*
 * Runs one action on the fragment, chosen by the id given at construction; the which argument of
 * the dialog callback is ignored, so every button built with one id does the same thing.
 */
package com.solvonix.dealert.settings_views

import android.content.DialogInterface
import android.widget.EditText

import com.solvonix.dealert.R

// id 0 sends the feedback message, id 1 moves the focus to the e-mail field
public class SendFeedbackClickListener : DialogInterface.OnClickListener {
        public val id: Int
        public val fragment: SendFeedbackFragment
        public constructor(id: Int, fragment: SendFeedbackFragment) {
            this.id = id
            this.fragment = fragment
        }
        override fun onClick(dialog: DialogInterface?, which: Int) {
            when(id) {
                0 -> {
                    fragment.SendMessage()
                }
                1 -> {
                    // If the fragment has no view, or the field is not found in it, the !! throws
                    // NullPointerException instead of moving the focus.
                    fragment.view?.findViewById<EditText>(R.id.sendfeedback_email)!!.requestFocus()
                }
                else -> throw NullPointerException()
            }
        }
    }
