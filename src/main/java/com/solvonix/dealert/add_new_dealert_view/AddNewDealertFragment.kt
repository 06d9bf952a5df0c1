/*
 * Edits working copies of the product's term lists, keywords and ignoreWords, which onCreate fills
 * from the stored item when searchItemID matches one. showSheet records which list is being edited
 * and opens the sheet with that list as comma-joined text. onBottomSheetText parses the returned
 * text back into that same list and redraws both rows. save() validates the form, writes into the
 * stored item or appends a new one, persists the list, reschedules the tracker and leaves the
 * screen. No edit reaches DataManager.searchItems before save().
 */
package com.solvonix.dealert.add_new_dealert_view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.backgroundtasks.ProductTracker
import com.solvonix.dealert.dealert_view.SearchItem

import mehdi.sakout.fancybuttons.FancyButton

/**
 * Form for a new search item, or for the one whose id is the "search_item" argument. The term
 * lists are typed in BottomSheetAddProductFragment, whose text comes back through the activity
 * to onBottomSheetText.
 */
class AddNewDealertFragment : Fragment() {
    /**
     * Null when the fragment has no arguments; then no stored item matches and the form creates a
     * new product.
     */
    private var searchItemID: Int? = null
    private var keywords = mutableListOf<String>()
    private var ignoreWords = mutableListOf<String>()
    // Which row opened the bottom sheet.
    private var editingIgnoreWords = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchItemID = arguments?.getInt("search_item")
        // These are copies, so terms changed in the sheet leave the stored item untouched until
        // save().
        DataManager.searchItems.firstOrNull { it.id == searchItemID }?.let {
            keywords = it.keywords.toMutableList()
            ignoreWords = it.ignoreWords.toMutableList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_new_dealert, container, false)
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
        // The saved view state, restored after this, keeps unsaved edits when coming back from
        // the guide.
        DataManager.searchItems.firstOrNull { it.id == searchItemID }?.let {
            view.findViewById<TextView>(R.id.title).text = "Edit Product"
            view.findViewById<EditText>(R.id.product_name).setText(it.title)
            view.findViewById<CheckBox>(R.id.ignore_descriptions_checkbox).isChecked = it.ignoreDescriptions
        }
        // Redraws both rows from the working lists, including when the view is rebuilt after
        // returning from the guide.
        updateTermRows()

        view.findViewById<TextView>(R.id.add_search_terms).setOnClickListener { showSheet(false) }
        view.findViewById<TextView>(R.id.add_ignored_terms).setOnClickListener { showSheet(true) }
        view.findViewById<TextView>(R.id.search_term_guide_link).setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.frame_layout, SearchTermGuideFragment(), "SEARCH_TERM_GUIDE_FRAGMENT")
                .addToBackStack(null)
                .commit()
        }
        view.findViewById<FancyButton>(R.id.btn_save).setOnClickListener { save() }
    }

    private fun showSheet(ignored: Boolean) {
        // Must be set before the sheet opens, because onBottomSheetText reads it to pick which
        // list to replace.
        editingIgnoreWords = ignored
        val list = if (ignored) ignoreWords else keywords
        val sheet = BottomSheetAddProductFragment()
        sheet.arguments = Bundle().apply { putString("param1", list.joinToString(", ")) }
        sheet.isEditing = list.isNotEmpty()
        sheet.show(requireActivity().supportFragmentManager, "BOTTOM_SHEET_ADD_PRODUCT")
    }

    /**
     * Called by the activity with the bottom sheet's text; it replaces the list whose row opened
     * the sheet.
     */
    fun onBottomSheetText(text: String?) {
        // E.g. " tv, ,4k," gives [tv, 4k]: each piece is trimmed and empty pieces are dropped. A
        // null text gives an empty list.
        val list = (text ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // The whole list is replaced, so the sheet's text must hold every term, not only the new
        // ones.
        if (editingIgnoreWords) ignoreWords = list else keywords = list
        updateTermRows()
    }

    private fun updateTermRows() {
        // The view may be gone when the sheet answers; the safe calls then skip the redraw.
        view?.findViewById<TextView>(R.id.add_search_terms)?.text = keywords.joinToString(", ")
        view?.findViewById<TextView>(R.id.add_ignored_terms)?.text = ignoreWords.joinToString(", ")
    }

    private fun save() {
        val view = requireView()
        val name = view.findViewById<EditText>(R.id.product_name).text.toString().trim()
        val ignoreDescriptions = view.findViewById<CheckBox>(R.id.ignore_descriptions_checkbox).isChecked
        // The name is checked first, so a form missing both gets the name message. Ignored terms
        // may stay empty.
        if (name.isEmpty() || keywords.isEmpty()) {
            val message = if (name.isEmpty()) "Please enter a product name" else "Please add at least one search term"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            return
        }
        val item = DataManager.searchItems.firstOrNull { it.id == searchItemID }
        // An existing item is changed in place within DataManager.searchItems, so it keeps its id
        // and position.
        if (item != null) {
            item.title = name
            item.keywords = keywords
            item.ignoreWords = ignoreWords
            item.ignoreDescriptions = ignoreDescriptions
        } else {
            // New ids are one above the largest id in use, or 1 for an empty list; e.g. ids 3 and
            // 7 give 8.
            val id = (DataManager.searchItems.maxOfOrNull { it.id } ?: 0) + 1
            DataManager.searchItems.add(SearchItem(id, name, keywords, ignoreWords, false, ignoreDescriptions))
        }
        // Saving and rescheduling run after every successful save, for new and edited items alike.
        DataManager.saveSearchList(requireContext())
        ProductTracker.smartSchedule()
        requireActivity().supportFragmentManager.popBackStack()
    }
}
