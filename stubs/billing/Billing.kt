// Plain stand-in for the app store's billing: it answers unpaid and never sells PRO.
package billing

import android.app.Activity
import android.content.Context

object Billing {
    fun isProPurchased(context: Context): Boolean = false

    fun purchasePro(activity: Activity): Boolean = false
}
