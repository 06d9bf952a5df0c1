package com.solvonix.dealert.helpers

import android.os.Handler

class Run {
    companion object {
        // Runs the given block after the delay in milliseconds
        fun after(delay: Long, process: () -> Unit) {
            // Posts to the calling thread's Looper, so call this from a thread that has one.
            Handler().postDelayed({
                process()
            }, delay)
        }
    }
}
