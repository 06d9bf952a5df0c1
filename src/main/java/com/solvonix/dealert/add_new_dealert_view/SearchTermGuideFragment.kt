/*
 * Shows a search-term guide as Markdown that is loaded from a remote URL into a MarkdownView. It
 * is styled with a GitHub stylesheet whose page background is overridden. Both the back arrow and
 * the site title pop the activity's fragment back stack. Leaving the screen therefore depends on
 * this fragment having been pushed onto that stack. In onAttach, the host is kept as a listener
 * when it implements the interface declared in Helpers.
 */
package com.solvonix.dealert.add_new_dealert_view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.tiagohm.markdownview.MarkdownView
import br.tiagohm.markdownview.css.styles.Github

import com.solvonix.dealert.R
import com.solvonix.dealert.helpers.Helpers

class SearchTermGuideFragment : Fragment() {
    private var listener: Helpers.Companion.OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_term_guide, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The safe calls mean that a layout without this view, or a detached activity, simply
        // skips wiring or popping instead of crashing.
        requireView().findViewById<ImageView>(R.id.back_button)?.setOnClickListener() {
            activity?.supportFragmentManager?.popBackStack()
        }

        requireView().findViewById<TextView>(R.id.site_name)?.setOnClickListener(){
            activity?.supportFragmentManager?.popBackStack()
        }

        // GitHub-style rules, with only the body background replaced by a light grey. The
        // stylesheet is attached before the load call below.
        var customCss = Github()
        customCss.addRule("body", "background-color: #f9f9f9")
        requireView().findViewById<MarkdownView>(R.id.markdown_view).addStyleSheet(customCss)
        // The guide is fetched from the network each time this view is created, so its content
        // follows whatever the remote file currently holds.
        requireView().findViewById<MarkdownView>(R.id.markdown_view).loadMarkdownFromUrl("https://guide.example/dealert/search_term_guide.md")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Helpers.Companion.OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
    }
}
