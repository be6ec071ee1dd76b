/*
 * Runs the app the way a launcher would and records the first screen. The launcher intent is read
 * from the package manager, the splash activity is built from it, and the intent it starts is used
 * to build MainActivity. Once the home categories are loaded and a few seconds have passed, the
 * visible texts are printed and the whole window is drawn into a PNG. The configured qualifiers
 * and native graphics mode set the size and rendering of that picture.
 */
package com.valtabex.android.farmersmarket

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valtabex.android.farmersmarket.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (README): Robolectric is the phone. Starts the stand-in backend, launches the
 * launcher activity, waits for the home tab's data, prints the screen's texts and writes
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        println("stand-in backend at " + TestHost.server.url)
        val context = RuntimeEnvironment.getApplication()
        // Taken from the manifest, so the test follows whichever activity is declared as the
        // launcher.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className)
                .asSubclass(android.app.Activity::class.java), launcher).setup().get()
        // The splash screen moves on from a timed post; running a second of main-looper time lets
        // it start the next activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val next: Intent = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The home screen counts as ready once the category list has items.
        TestHost.waitUntil { (main.findViewById<RecyclerView>(R.id.sortList).adapter?.itemCount ?: 0) > 0 }
        val pictures = System.currentTimeMillis() + 3000
        // waitUntil keeps running the main looper for three real seconds, so pictures fetched
        // after the data can arrive and be shown.
        TestHost.waitUntil { System.currentTimeMillis() > pictures }
        val root = main.window.decorView
        printTexts(root)
        // The window fills the configured screen of 360 by 640 dp at xhdpi, which is 720 by 1280
        // pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/start-screen.png")
    }

    /**
     * Walks the views depth first, printing non-blank texts in layout order; a view that is not
     * VISIBLE hides its whole subtree.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
