package com.solvonix.dealert

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import com.solvonix.dealert.deals_view.DealSiteAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as a phone does, prints the screen's texts and saves it as target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : DealertTestBase() {
    @Test
    fun launcherShowsTheDealsGrid() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        idle()
        val root = activity.window.decorView
        println(texts(root).joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val front = DataManager.DealSites.filter { it.showOnFrontPage!! }.sortedBy { it.sortOrder }.map { it.name }
        val grid = activity.findViewById<RecyclerView>(R.id.dealsite_list)
        assertEquals(front, (grid.adapter as DealSiteAdapter).mValues.map { it.name })
        assertEquals(front.take(2), texts(grid).take(2))
    }
}
