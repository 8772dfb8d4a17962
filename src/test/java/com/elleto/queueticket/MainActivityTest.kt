package com.elleto.queueticket

import android.content.Context
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun saveConfig(cfg: JSONObject) {
        RuntimeEnvironment.getApplication().getSharedPreferences("queue_prefs", Context.MODE_PRIVATE)
            .edit().putString("mqtt_config", cfg.toString()).commit()
    }

    @Test
    fun startWithoutConfigHandsOverToLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun startWithConfigShowsTypeAndSavedNames() {
        saveConfig(JSONObject().put("type_name", "理发排队").put("device_name", "一号机").put("company_name", "东区"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("理发排队", main.findViewById<TextView>(R.id.tv_type_name).text.toString())
        assertEquals("一号机", main.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("东区", main.findViewById<TextView>(R.id.tv_device).text.toString())
    }
}
