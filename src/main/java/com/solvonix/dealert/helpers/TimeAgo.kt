/*
 * Formats a past timestamp as a compact age string, choosing minutes, hours or days by how far it
 * lies behind the current clock.
 */
package com.solvonix.dealert.helpers

object TimeAgo {
    @JvmField
    val MINUTE_MILLIS: Long = 1000L * 60
    @JvmField
    val HOUR_MILLIS: Long = 60 * MINUTE_MILLIS
    @JvmField
    val DAY_MILLIS: Long = 24 * HOUR_MILLIS

    @JvmStatic
    fun getTimeAgo(timeIn: Long): String {
        var time = timeIn
        if (time < 1000000000000L)
        {
            // if timestamp given in seconds, convert to millis
            time *= 1000
        }

        val now = System.currentTimeMillis()
        // Future or non-positive times produce an empty string.
        if (time > now || time <= 0) return ""

        val diff = now - time

        // Buckets round down: 45 minutes gives 45m, 50 to 89 minutes give 1h, 150 minutes gives
        // 2h, 30 hours gives 1d and 72 hours gives 3d.
        if (diff < MINUTE_MILLIS) {
            return "just now"
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "1m"
        } else if (diff < 50 * MINUTE_MILLIS) {
            return (diff / MINUTE_MILLIS).toString() + "m"
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "1h"
        } else if (diff < 24 * HOUR_MILLIS) {
            return (diff / HOUR_MILLIS).toString() + "h"
        } else if (diff < 48 * HOUR_MILLIS) {
            return "1d"
        } else {
            return (diff / DAY_MILLIS).toString() + "d"
        }
    }
}
