/*
 * Runs as a WorkManager background job that reads each enabled deal site's RSS or Atom feed,
 * checks every feed item against DataManager's saved searches and posts one notification
 * summarizing any matches. doWork first checks DataManager's foreground and busy flags, then
 * builds an OkHttp client with 15-second timeouts and a retrying interceptor, and wraps it in a
 * Retrofit RssService. Each site is fetched in its own coroutine. All are joined before the busy
 * flag is cleared, the notification is built, and the search list and last run time are saved.
 */
package com.solvonix.dealert.backgroundtasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.MainActivity
import com.solvonix.dealert.R
import com.solvonix.dealert.dealert_view.SearchItem
import com.solvonix.dealert.helpers.Helpers
import com.solvonix.dealert.rss_parsing.AtomFeed
import com.solvonix.dealert.rss_parsing.Channel
import com.solvonix.dealert.rss_parsing.RssFeed
import com.solvonix.dealert.rss_parsing.RssService

import java.net.SocketTimeoutException
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

/**
 * context is kept as a property because the notification, the launch intent and DataManager's load
 * and save calls all need it.
 */
class ProductTrackerWorker(val context: Context, params: WorkerParameters) : Worker(context, params)
{
    override fun doWork(): Result
    {
        Log.e("Dealert Product Tracker", "Do Work called.")

        // While the app is in the foreground, the run asks WorkManager to retry later instead of
        // fetching.
        if(DataManager.IsAppForegrounded)
        {
            Log.e("Dealert Product Tracker", "App was foregrounded, leaving")
            return Result.retry()
        }
        else if(DataManager.IsDoingWork)
        {
            // If the busy flag is still set, this run clears it and reports success without
            // fetching, so the next scheduled run goes ahead.
            Log.e("Dealert Product Tracker", "Was doing work, leaving")
            DataManager.IsDoingWork = false
            return Result.success()
        }

        // Set before any fetching so an overlapping run sees it; it is cleared only after every
        // site coroutine has been joined.
        DataManager.IsDoingWork = true
        // Called for its effect on DataManager before matching starts; its return value is not
        // used.
        DataManager.getSearchList(context)
        // Collects matches from all sites and can hold duplicates, which is why the notification
        // counts distinct entries.
        val msgList = mutableListOf<SearchItem>()
        val client = OkHttpClient.Builder()
        client.run {
            // The same 15-second limit applies to connecting, reading and writing.
            val time = 15L
            connectTimeout(time, TimeUnit.SECONDS)
            readTimeout(time, TimeUnit.SECONDS)
            writeTimeout(time, TimeUnit.SECONDS)
            addInterceptor(object : Interceptor
            {
                override fun intercept(chain: Interceptor.Chain): Response
                {
                    val request = try {
                        chain.request()
                    }
                    catch(e: SocketTimeoutException)
                    {
                        e.printStackTrace()
                        return chain.proceed(chain.request())
                    }

                    // a timed out request is sent once more
                    try {
                        return chain.proceed(request)
                    }
                    catch(e: SocketTimeoutException)
                    {
                        e.printStackTrace()
                        return chain.proceed(chain.request())
                    }
                }
            })
        }

        // The SimpleXML converter parses feed XML into the body types checked below, and the
        // coroutine adapter supplies the results that are awaited below.
        val retrofit = Retrofit.Builder().run {
            baseUrl("https://slickdeals.net")
            client(client.build())
            addConverterFactory(SimpleXmlConverterFactory.create())
            addCallAdapterFactory(CoroutineCallAdapterFactory())

            build().create(RssService::class.java)
        }

        // doWork blocks its worker thread until the feeds are read and the results saved, so
        // success is reported only then.
        runBlocking()
        {
            for (site in DataManager.DealSites)
            {
                // Sites with no feed URL or with product search turned off are skipped.
                if (site.rssUrl.isEmpty() || site.searchForProducts == false)
                    continue

                // Each site runs as a child of the runBlocking scope on the Default dispatcher, so
                // the loop starts all fetches without waiting on any of them.
                async(context = coroutineContext + Dispatchers.Default)
                {
                    try
                    {
                        // atomFeed decides which service call is made and which body type comes
                        // back.
                        val response: retrofit2.Response<*> = if (site.atomFeed)
                            retrofit.getAtom(site.rssUrl).await()
                        else
                            retrofit.getRss(site.rssUrl).await()

                        // A non-2xx response leaves the site with no items, and an unexpected body
                        // type gives an empty list.
                        if (response.isSuccessful) {
                            var items: MutableList<Channel.RssItem>? = null
                            if (response.body() is RssFeed)
                            {
                                items = (response.body() as RssFeed).items.toMutableList()
                            }
                            else if (response.body() is AtomFeed)
                            {
                                items = (response.body() as AtomFeed).items.toMutableList()
                            }
                            else
                                items = mutableListOf()

                            Log.e("Dealert Product Tracker", "Finished ${site.name}")

                            for (item in items)
                            {
                                // Each item is tagged with its site's name and ID and a parsed
                                // image before matching.
                                item.dealSiteName = site.name
                                item.image = Helpers.parseImgForItem(item)
                                item.siteID = site.ID
                                // Sites run in parallel, so the matches are added one at a time.
                                synchronized(msgList) { msgList.addAll(DataManager.checkForMatches(item)) }
                            }
                        }
                    }
                    catch (e: Exception)
                    {
                        // a site that fails to load is skipped
                    }
                }
            }
            // Waits for every child started above; the deferred results are never read, so joining
            // is what guarantees msgList is complete.
            for (j in coroutineContext[Job]!!.children) j.join()
            Log.e("Dealert Product Tracker", "ALL FINISHED")
            DataManager.IsDoingWork = false

            if(msgList.count() > 0 && DataManager.PTNotificationsEnabled) {
                // Example: if all entries in msgList are equal, the distinct count is 1 and the
                // title quotes msgList[0]'s title; three distinct entries give "Dealert found 3
                // matches!".
                val title = if (msgList.distinct().count() == 1) "Dealert found a match for \"${msgList[0].title}\"!" else "Dealert found ${msgList.distinct().count()} matches!"

                val intent = Intent(context, MainActivity::class.java)
                // The activity opens in a fresh task, and the extra tells it the launch came from
                // this notification.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("is_from_dealert_found_notification", true)
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

                val builder = NotificationCompat.Builder(context, "com.solvonix.dealert")
                    .setSmallIcon(R.drawable.ic_dealert_logo)
                    .setContentTitle(title)
                    .setContentText(if (msgList.distinct().count() == 1) "Tap here to check out the deal." else "Multiple products were found, tap here to check them out!")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)

                // The fixed ID 1 makes each new notification replace the previous one.
                NotificationManagerCompat.from(context).notify(1, builder.build())
            }
            // Saved whether or not matches were found, and the current time in milliseconds is
            // stored as the last run.
            DataManager.saveSearchList(context)
            DataManager.savePreferenceVal(context, "last_tracker_runtime", Date().time)
        }
        // Reached once the blocking section ends; sites that failed to load do not change the
        // result.
        return Result.success()
    }

}
