package com.solvonix.dealert.backgroundtasks

import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.solvonix.dealert.DataManager

import java.util.concurrent.TimeUnit

/**
 * Starts or cancels the single periodic job that checks tracked products, based on settings in
 * DataManager. Callers use smartSchedule after settings or the item list change. It cancels when
 * tracking is disabled or there are no search items. Otherwise it enqueues ProductTrackerWorker
 * under one fixed unique name.
 */
object ProductTracker {
    fun smartSchedule()
    {
        if (DataManager.IsProductTrackerEnabled) {
            // An empty item list cancels any running job rather than scheduling checks that have
            // nothing to search.
            if (DataManager.searchItems.size == 0) {
                stopTracking("There were no items to search for")
                return
            }
            val constraints = Constraints.Builder().apply {
                setRequiredNetworkType(
                    NetworkType.CONNECTED)
                setRequiresCharging(false)
            }.build()


            // For example, a setting of 30 runs the worker roughly every 30 minutes. WorkManager
            // will not repeat periodic work more often than every 15 minutes.
            val myWorkRequest = PeriodicWorkRequestBuilder<ProductTrackerWorker>(DataManager.CheckIntervalMinutes.toLong(),
                TimeUnit.MINUTES).setConstraints(constraints).build()

            // REPLACE cancels the existing job with this name, so repeated calls leave exactly one
            // job using the latest interval.
            WorkManager.getInstance()!!.enqueueUniquePeriodicWork("PRODUCT_TRACKER", ExistingPeriodicWorkPolicy.REPLACE, myWorkRequest)
            Log.e("Dealert Product Tracker", "Scheduled worker: " + DataManager.CheckIntervalMinutes + " Minutes")
        }
        else
            stopTracking("Product Tracker Wasn't Enabled")
    }


    fun stopTracking(reason: String){
        // Must use the same unique name as the enqueue call, or the scheduled job would keep
        // running.
        WorkManager.getInstance()!!.cancelUniqueWork("PRODUCT_TRACKER")
        Log.e("Dealert Product Tracker", "Stopped Worker: $reason")
    }
}
