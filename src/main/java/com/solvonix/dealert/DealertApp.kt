package com.solvonix.dealert

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import androidx.work.WorkManager

class DealertApp : Application() {
    companion object {
        lateinit var instance: DealertApp
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // No library manifest is merged, so WorkManager's own initializer never runs.
        WorkManager.initialize(this, Configuration.Builder().build())
        // ProductTrackerWorker posts to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.solvonix.dealert", "Product Tracker", NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        DataManager.refreshSettings(this)
        // The tracker's process may start without MainActivity, and still needs the saved site choices.
        DataManager.getDealSitesList(this)
        if (DataManager.ForceDarkMode) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
    }
}
