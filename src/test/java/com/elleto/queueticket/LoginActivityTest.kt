/*
 * Drives the login screen under Robolectric against QueueServer. It covers the client-side refusal
 * of empty fields, a login through the keyboard's Done action that sends one request, saves the
 * returned config and opens MainActivity, and a refused password. QueueServer.requests counts
 * answered requests, so a test reads it before acting and compares it afterwards to prove how many
 * calls reached the server.
 */
package com.elleto.queueticket

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.QueueServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun LoginActivity.error(): TextView = findViewById(R.id.tv_error)

    @Test
    fun emptyFieldsAreRefusedWithoutARequest() {
        val before = QueueServer.requests.get()
        // The account of only spaces is refused first, so the password check is reached only on
        // the second click.
        val login = fillLogin("  ", "secret")
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals("请输入账号", login.error().text.toString())
        login.fill("front", "")
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals("请输入密码", login.error().text.toString())
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress).visibility)
        // This gives any request a background thread might still send time to land before the
        // count is compared.
        Thread.sleep(300)
        assertEquals(before, QueueServer.requests.get())
    }

    @Test
    fun doneOnPasswordLogsInOnceSavesConfigAndOpensMain() {
        val login = fillLogin("front", "front123")
        val before = QueueServer.requests.get()
        // Done pressed again while the first login is still in flight.
        repeat(2) { login.findViewById<EditText>(R.id.et_password).onEditorAction(EditorInfo.IME_ACTION_DONE) }
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The sleep and idle give a second login, had one been sent, time to reach the server and
        // post its result; one counted request and no second started activity show the repeat was
        // ignored.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, QueueServer.requests.get())
        assertEquals(null, shadowOf(login).nextStartedActivity)
        // The server's login answer is the account record minus username and password, plus a
        // fresh UUID token, so these fields are what the app saved from it.
        val cfg = savedConfig()!!
        assertTrue(cfg.getString("token").isNotEmpty())
        assertEquals("一号取号机", cfg.getString("device_name"))
        assertEquals("tcp://localhost:1883", cfg.getString("broker"))
        assertEquals("https://queue.example", cfg.getString("base_url"))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = fillLogin("front", "nope")
        login.findViewById<Button>(R.id.btn_login).performClick()
        // The button is enabled again once the refused request has been handled, which marks the
        // point to check the error.
        idleUntil { login.findViewById<Button>(R.id.btn_login).isEnabled }
        assertEquals("账号或密码错误", login.error().text.toString())
        assertEquals(View.VISIBLE, login.error().visibility)
        assertEquals(null, savedConfig())
    }
}
