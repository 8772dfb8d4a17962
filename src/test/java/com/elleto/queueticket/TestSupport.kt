package com.elleto.queueticket

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.QueueServer

/** Runs what background threads post to the main looper until [done] holds, for 10 s at most. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("queue_prefs", Context.MODE_PRIVATE)

/** Types an account and a password into the login screen's fields. */
fun LoginActivity.fill(user: String, password: String) {
    findViewById<EditText>(R.id.et_username).setText(user)
    findViewById<EditText>(R.id.et_password).setText(password)
}

/** Opens LoginActivity against the queue server stand-in with both fields filled in. */
fun fillLogin(user: String, password: String): LoginActivity {
    QueueServer.start()
    return Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply { fill(user, password) }
}

/** Logs in as the stand-in's account "front" and opens the MainActivity that login starts. */
fun loginAndOpenMain(): MainActivity {
    val login = fillLogin("front", "front123")
    login.findViewById<Button>(R.id.btn_login).performClick()
    var next: Intent? = null
    idleUntil { shadowOf(login).nextStartedActivity?.also { next = it } != null }
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
}

fun savedConfig(): JSONObject? = prefs().getString("mqtt_config", null)?.let { JSONObject(it) }
