/*
 * Exercises the main ticket screen under Robolectric. It covers names shown from the saved config
 * and refreshed from the server, taking a ticket by card swipe or by the on-screen keypad,
 * duplicate and unknown cards, a token the server rejects, and logout. Most tests log in through
 * loginAndOpenMain, so the config and token come from QueueServer; openWith instead writes a
 * config directly. Background replies are pumped with idleUntil, and results are read back from
 * views, the latest toast or the latest dialog.
 */
package com.elleto.queueticket

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.QueueServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun openWith(cfg: JSONObject): MainActivity {
        QueueServer.start()
        // commit writes synchronously, so the config is in place before onCreate reads it.
        prefs().edit().putString("mqtt_config", cfg.toString()).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A card reader types the card number into the focused field, then Enter. */
    private fun MainActivity.swipe(card: String) {
        val field = findViewById<EditText>(R.id.et_wrist_band)
        // The reader's typing lands in the wristband field only if that field already has focus
        // when the screen opens.
        assertTrue(field.isFocused)
        field.setText(card)
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    private fun MainActivity.press(label: String) {
        // The search is depth-first over shown views only, so a key of the hidden keypad layout
        // can't match; the !! below fails the test when no shown key carries the label.
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(findViewById(R.id.kbd_panel))!!.performClick()
    }

    private fun toastAfterTake(): String {
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains("取号成功") == true }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun dialogMessage(): String {
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    private fun assertHandedToLogin(main: MainActivity) {
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun startWithoutConfigHandsOverToLogin() {
        assertHandedToLogin(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @Test
    fun startWithConfigShowsTypeAndSavedNames() {
        val main = openWith(JSONObject().put("type_name", "理发排队").put("device_name", "一号机").put("company_name", "东区"))
        assertEquals("理发排队", main.text(R.id.tv_type_name))
        assertEquals("一号机", main.text(R.id.tv_title))
        assertEquals("东区", main.text(R.id.tv_device))
    }

    @Test
    fun namesAreRefreshedFromCompanyInfo() {
        val main = loginAndOpenMain()
        assertEquals("助浴排队", main.text(R.id.tv_type_name))
        idleUntil { main.text(R.id.tv_title) == "东区助浴中心" }
        assertEquals("颐和养老院", main.text(R.id.tv_device))
    }

    @Test
    fun cardSwipeTakesTicketAndASecondSwipeShowsTheDuplicate() {
        val main = loginAndOpenMain()
        // QueueServer resolves this card to band A0017 and numbers a band as the queue size plus
        // one, with a waiting count one less. Its queues last for the whole JVM, so the number is
        // read from the toast rather than fixed; for example, a toast number of 005 should show a
        // waiting count of 4.
        main.swipe("3001234567")
        val toast = toastAfterTake()
        val number = toast.substringAfter("手环 A0017 取号成功：")
        assertEquals("您的号码 $number", main.text(R.id.tv_waiting))
        assertEquals("${number.toInt() - 1}", main.text(R.id.tv_ticket_number))
        assertEquals("", main.text(R.id.et_wrist_band))

        // The server returns the same number with duplicated set, so a dialog appears and the
        // shown number stays unchanged.
        main.swipe("3001234567")
        assertTrue(dialogMessage().startsWith("手环 A0017 已取号"))
        assertEquals("您的号码 $number", main.text(R.id.tv_waiting))
    }

    @Test
    fun unknownCardShowsNoSuchWristband() {
        val main = loginAndOpenMain()
        main.swipe("1234")
        // The server answers that the card is unregistered, but the dialog shows the app's own
        // wording; the field is cleared for the next try.
        assertEquals("手环号不存在，请重新输入或刷卡", dialogMessage())
        assertEquals("", main.text(R.id.et_wrist_band))
    }

    @Test
    fun keypadEditsTheWristbandAndTakesWithoutTheCardStep() {
        val main = loginAndOpenMain()
        // The first click only opens the keypad and relabels the button; the second click, with
        // the field still empty, is refused with a toast.
        main.findViewById<View>(R.id.btn_take).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.kbd_panel).visibility)
        assertEquals("开始取号", main.text(R.id.btn_take))
        main.findViewById<View>(R.id.btn_take).performClick()
        assertEquals("请先刷手环或点击「人工取号」输入", ShadowToast.getTextOfLatestToast())

        // The sequence is digit 7, switch to letters, W and X, delete the X, back to digits, then
        // 5. Letters are entered in lower case, which gives 7w5.
        listOf("7", "字母", "W", "X", "删除", "数字", "5").forEach { main.press(it) }
        assertEquals("7w5", main.text(R.id.et_wrist_band))
        main.findViewById<View>(R.id.btn_take).performClick()
        assertTrue(toastAfterTake().startsWith("手环 7w5 取号成功："))
        assertEquals(View.GONE, main.findViewById<View>(R.id.kbd_panel).visibility)
        assertEquals("人工取号", main.text(R.id.btn_take))
    }

    @Test
    fun tokenTheServerRejectsSendsBackToLogin() {
        // QueueServer never issued this token, so it answers with code 2; the app then clears the
        // config and returns to login.
        val main = openWith(JSONObject().put("token", "not-issued"))
        main.findViewById<View>(R.id.btn_take).performClick()
        // A digit is pressed so the take isn't refused as empty before it reaches the server.
        main.press("8")
        main.findViewById<View>(R.id.btn_take).performClick()
        idleUntil { main.isFinishing }
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(savedConfig())
        assertHandedToLogin(main)
    }

    @Test
    fun logoutRemovesConfigAndOpensLogin() {
        val main = loginAndOpenMain()
        main.findViewById<View>(R.id.btn_logout).performClick()
        assertNull(savedConfig())
        assertHandedToLogin(main)
    }
}
