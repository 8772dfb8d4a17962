package com.elleto.queueticket

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (not a test, and not in the test run): launches the manifest's MAIN/LAUNCHER
 * activity under Robolectric as a launcher would, follows each hand-over, and prints the screen
 * that then shows. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity
        do {
            val cls = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            intent = shadowOf(activity).nextStartedActivity
        } while (activity.isFinishing && intent != null)
        println("Showing: ${activity.javaClass.simpleName}")
        printViews(activity.window.decorView)
    }

    private fun printViews(v: View) {
        if (!v.isShown) return
        if (v is TextView) println("  [${v.javaClass.simpleName}] ${v.text.ifEmpty { v.hint ?: "" }}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printViews(v.getChildAt(i))
    }
}
