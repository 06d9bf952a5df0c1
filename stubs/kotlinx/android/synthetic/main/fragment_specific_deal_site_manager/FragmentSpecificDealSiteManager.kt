// Stand-in for the Kotlin Android Extensions' synthetic view accessors of fragment_specific_deal_site_manager.xml.
package kotlinx.android.synthetic.main.fragment_specific_deal_site_manager

import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solvonix.dealert.R

val Fragment.back_button: ImageView? get() = view?.findViewById(R.id.back_button)
val Fragment.title: TextView? get() = view?.findViewById(R.id.title)

val Fragment.dealsitemanager_showondealstab_cb: CheckBox get() = requireView().findViewById(R.id.dealsitemanager_showondealstab_cb)
val Fragment.dealsitemanager_showinlatestdeals_cb: CheckBox get() = requireView().findViewById(R.id.dealsitemanager_showinlatestdeals_cb)
val Fragment.dealsitemanager_includeinproductsearch_cb: CheckBox get() = requireView().findViewById(R.id.dealsitemanager_includeinproductsearch_cb)

val Fragment.dealsitemanager_showondealstab_section: LinearLayout? get() = view?.findViewById(R.id.dealsitemanager_showondealstab_section)
val Fragment.dealsitemanager_showinlatestdeals_section: LinearLayout? get() = view?.findViewById(R.id.dealsitemanager_showinlatestdeals_section)
val Fragment.dealsitemanager_includeinproductsearch_section: LinearLayout? get() = view?.findViewById(R.id.dealsitemanager_includeinproductsearch_section)
