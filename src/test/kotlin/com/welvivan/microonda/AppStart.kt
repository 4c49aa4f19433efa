/*
 * Boots the launcher activity under Robolectric with native graphics, waits for its first screen,
 * then renders that screen to a PNG and prints its texts. The server setting is written before the
 * activity is built. The launcher class comes from a MAIN/LAUNCHER query on the manifest. Drawing
 * waits until the hub's fragment is attached, because the screen is not filled until then.
 */
package com.welvivan.microonda

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app's launcher activity in Robolectric, leaves a screenshot of
 * its first screen in target/start-screen.png and prints the texts shown. The stand-in server
 * (stubs/) serves it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The activity has to read this server address when it starts, so the address is set
        // before the activity is built.
        println("Stand-in server: ${pointAppAtStandInServer()}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // If several activities answer the launcher intent, the first one the package manager
        // returns is started; if none answers, the run ends with an error.
        val info = context.packageManager.queryIntentActivities(launch, 0).firstOrNull()
            ?: error("There is no launcher activity in the manifest yet: nothing to start.")
        val activityClass = Class.forName(info.activityInfo.name).asSubclass(android.app.Activity::class.java)
        // setClassName pins the intent to the class that was found, and setup() takes the activity
        // through create, start and resume.
        val controller = Robolectric.buildActivity(activityClass, launch.setClassName(context, info.activityInfo.name)).setup()
        // The hub shows once its start has loaded the user's data from the server.
        idleUntil { (controller.get() as SettingsActivity).supportFragmentManager.findFragmentById(R.id.fragment_container) != null }
        val root = controller.get().window.decorView
        // The decor view is measured and laid out at an exact 1080 by 1920 pixels. This gives the
        // drawing the same size as the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${info.activityInfo.name}; screenshot: ${out.absolutePath}")
        printTexts(root)
    }

    /**
     * Walks the tree depth first and prunes each view that is not VISIBLE, along with everything
     * under it. Buttons are TextViews too, so their labels are printed.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
