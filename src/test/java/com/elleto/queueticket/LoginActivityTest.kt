package com.elleto.queueticket

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun submit(user: String, password: String): TextView {
        login.findViewById<EditText>(R.id.et_username).setText(user)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        return login.findViewById(R.id.tv_error)
    }

    @Test
    fun emptyFieldsAreRefusedWithoutARequest() {
        assertEquals("请输入账号", submit("  ", "secret").text.toString())
        assertEquals("请输入密码", submit("front", "").text.toString())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.tv_error).visibility)
        assertTrue(login.findViewById<Button>(R.id.btn_login).isEnabled)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress).visibility)
    }
}
