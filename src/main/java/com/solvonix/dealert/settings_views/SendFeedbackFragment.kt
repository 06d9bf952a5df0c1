/*
 * Validates the feedback form when the send button is tapped. A blank message only shows a toast.
 * A blank e-mail opens a confirmation dialog whose two buttons go through
 * SendFeedbackClickListener with codes 0 and 1. A filled form calls SendMessage directly, and
 * SendMessage reads both fields again to build a mail intent.
 */
package com.solvonix.dealert.settings_views

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.solvonix.dealert.R

import mehdi.sakout.fancybuttons.FancyButton

/**
 * Feedback form. The message is required; an empty e-mail is allowed after asking. Sending hands
 * both to the mail app.
 */
class SendFeedbackFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_send_feedback, container, false)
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
        view.findViewById<FancyButton>(R.id.btn_send_feedback).setOnClickListener {
            // isBlank treats whitespace-only text as empty, so a message of spaces counts as no
            // message.
            if (view.findViewById<EditText>(R.id.sendfeedback_message).text.isBlank()) {
                Toast.makeText(requireContext(), "Please enter a message", Toast.LENGTH_SHORT).show()
            } else if (view.findViewById<EditText>(R.id.sendfeedback_email).text.isBlank()) {
                // 0 sends anyway, 1 moves the focus to the e-mail field.
                AlertDialog.Builder(requireActivity())
                    .setTitle("No e-mail address")
                    .setMessage("Without an e-mail address we can't reply to you. Send anyway?")
                    .setPositiveButton("SEND ANYWAY", SendFeedbackClickListener(0, this))
                    .setNegativeButton("ADD E-MAIL", SendFeedbackClickListener(1, this))
                    .show()
            } else {
                SendMessage()
            }
        }
    }

    /**
     * Reads the fields at call time, so it works the same whether reached from the button or the
     * dialog. The e-mail is trimmed and, when present, is added below the message after a blank
     * line.
     */
    fun SendMessage() {
        val email = requireView().findViewById<EditText>(R.id.sendfeedback_email).text.toString().trim()
        var text = requireView().findViewById<EditText>(R.id.sendfeedback_message).text.toString()
        if (email.isNotEmpty()) text += "\n\nE-mail: $email"
        // ACTION_SENDTO with a bare mailto: URI is matched only by apps that handle mailto. The
        // recipient comes from EXTRA_EMAIL.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_ADDRESS))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Dealert Feedback")
        intent.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(intent)
    }

    companion object {
        /**
         * The only recipient placed in EXTRA_EMAIL.
         */
        const val FEEDBACK_ADDRESS = "feedback@guide.example"
    }
}
