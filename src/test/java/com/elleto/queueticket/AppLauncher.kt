package com.elleto.queueticket

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.QueueServer

/**
 * The app's start (not a test, and not in the test run): launches the manifest's MAIN/LAUNCHER
 * activity under Robolectric as a launcher would, follows each hand-over, and prints the screen
 * that then shows, against the queue server stand-in in stubs/. Run with: mvn -q test -Dtest=AppLauncher
 * With -Dlogin=ACCOUNT:PASSWORD it then logs in on the login screen and shows the screen after it.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        QueueServer.start()
        val app = RuntimeEnvironment.getApplication()
        var activity = follow(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val login = System.getProperty("login")
        if (activity is LoginActivity && login != null) {
            activity.fill(login.substringBefore(':'), login.substringAfter(':'))
            activity.findViewById<Button>(R.id.btn_login).performClick()
            val shown = activity
            idleUntil { shown.isFinishing || shown.findViewById<Button>(R.id.btn_login).isEnabled }
            activity = follow(shadowOf(activity).nextStartedActivity) ?: activity
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Showing: ${activity!!.javaClass.simpleName}")
        printViews(activity.window.decorView)
    }

    /** Runs the activity that [start] names and each one it hands over to; returns the last. */
    private fun follow(start: Intent?): Activity? {
        var intent = start
        var activity: Activity? = null
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        return activity
    }

    private fun printViews(v: View) {
        if (!v.isShown) return
        if (v is TextView) println("  [${v.javaClass.simpleName}] ${v.text.ifEmpty { v.hint ?: "" }}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printViews(v.getChildAt(i))
    }
}
