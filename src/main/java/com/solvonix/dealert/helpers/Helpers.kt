/*
 * Groups stateless helpers: pulling a deal image URL out of an RSS item's HTML, sharing an item's
 * link through the system chooser, and prompting for the PRO upgrade. Only parseImgForItem uses
 * the shared compiled regex.
 */
package com.solvonix.dealert.helpers

import android.content.Context
import android.content.Intent
import android.text.Html
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.solvonix.dealert.R
import com.solvonix.dealert.rss_parsing.Channel.RssItem
import com.solvonix.dealert.upgrade_to_pro_view.UpgradeToProFragment

class Helpers {
    companion object {
        interface OnFragmentInteractionListener {
            fun onFragmentInteraction(name: String)
        }

        /**
         * Matches an img tag up to the end of its quoted src value, so each match ends with the
         * closing quote.
         */
        @JvmField
        val regex = Regex("""<img\s.*?src=(?:'|\")([^'\">]+)(?:'|\")""")

        fun parseImgForItem(item: RssItem) : String? {
            // The description is searched first; content is searched only when the description is
            // null or has no match.
            var found = item.description?.let { regex.find(it)?.value }
            if (found == null) found = item.content?.let {  regex.find(it)?.value }
            if (found != null) {
                val src = found.substring((found.lastIndexOf("src=") + 5), found.length-1)
                var img: String? = if (!src.startsWith("http:") && !src.startsWith("https:")) "http:$src"
                else src
                // A blank.gif placeholder or any URL containing GottaDealRSS yields null instead
                // of an image.
                if (img!!.endsWith("blank.gif")) img = null
                if (img?.contains("GottaDealRSS") == true) img = null
                return img?.replace("http://", "https://")
            }
            return null
        }

        fun shareUrl(context: Context, rssItem: RssItem) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            intent.putExtra(Intent.EXTRA_SUBJECT, rssItem.title)
            intent.putExtra(Intent.EXTRA_TEXT, rssItem.link)
            context.startActivity(Intent.createChooser(intent, "Share Dealert Link"))
        }

        fun showGetProDialog(activity: FragmentActivity, message: String?) {
            // A null message falls back to the default free-tier text.
            val messageToShow = message ?: "The free version of Dealert allows up to 3 products to be tracked.  Upgrading to Dealert PRO allows unlimited products to " +
                    "be tracked with even more features coming soon."
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(Html.fromHtml("<b>Dealert PRO Required</b>"))
            builder.setMessage(messageToShow)
            builder.setIcon(activity.resources.getDrawable(R.drawable.get_pro))
            builder.setOnCancelListener { it.dismiss() }
            builder.setPositiveButton("Upgrade to PRO") { dialogInterface, _ ->
                val fragmentManager = activity.supportFragmentManager
                val upgradeToProFragment = UpgradeToProFragment()
                // The back stack entry lets Back return to the previous screen, and
                // commitAllowingStateLoss lets the commit run even after the activity saved its
                // state.
                fragmentManager.beginTransaction().replace(R.id.frame_layout, upgradeToProFragment, "UPGRADE_TO_PRO_FRAGMENT").addToBackStack(null).commitAllowingStateLoss()
                dialogInterface.dismiss()
            }
            builder.setNegativeButton("Not now") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            builder.show()
        }
    }
}
