package com.solvonix.dealert

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.work.impl.WorkManagerImpl
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does, with DataManager's shared state back at its defaults. */
@RunWith(RobolectricTestRunner::class)
abstract class DealertTestBase {
    companion object {
        // DataManager outlives each test in this JVM; its first state is put back before each one.
        val defaultSites: String by lazy { Gson().toJson(DataManager.DealSites) }
    }

    val app get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun restoreDefaults() {
        app.getSharedPreferences("dealsites", 0).edit().putString("deal_sites", defaultSites).commit()
        DataManager.getDealSitesList(app)
        DataManager.searchItems.clear()
    }

    @After
    fun finishActivities() {
        server.shutdown()
        // A changed night mode recreates every activity still alive, so none outlives its test.
        started.forEach { it.pause().stop().destroy() }
    }

    @After
    fun resetWorkManager() {
        // DealertApp initialises WorkManager again for the next test's application.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { started.add(it) }.setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, for work on background threads. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    fun MainActivity.screen(): Fragment = supportFragmentManager.findFragmentById(R.id.frame_layout)!!

    /** The texts of the shown TextViews under a view. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Serves an RSS feed of the given (title, pubDate, description) items at /path. */
    fun serveRss(vararg items: Triple<String, String, String>, path: String = "/rss"): String {
        val body = items.joinToString("") { (title, date, description) ->
            "<item><title>$title</title><link>https://deal.example/${title.hashCode()}</link>" +
                "<pubDate>$date</pubDate><description><![CDATA[$description]]></description></item>"
        }
        server.enqueue(MockResponse().setBody("<rss><channel><title>t</title>$body</channel></rss>"))
        return server.url(path).toString()
    }
}
