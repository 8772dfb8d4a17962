/*
 * Runs a queue-ticket kiosk screen that takes a ticket for a wristband either scanned into a text
 * field or typed on a built-in keypad. On start it reads a saved JSON config from shared
 * preferences and sends the user to LoginActivity if the config is missing or unparsable.
 * Otherwise it shows the names from that config and wires up the input field, the take button and
 * the keypad. Each submission goes through takeTicket, which does its network work on a background
 * thread and reports back with runOnUiThread. isTaking blocks overlapping requests, manualMode
 * switches between the swipe state and the keypad state, and every HTTP call goes through
 * httpPost.
 */
package com.elleto.queueticket

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var tvDevice: TextView
    private lateinit var btnLogout: TextView
    private lateinit var btnTake: Button
    private lateinit var etWristBand: EditText
    private lateinit var tvTypeName: TextView
    private lateinit var tvTicketNumber: TextView
    private lateinit var tvWaiting: TextView

    private lateinit var kbdPanel: View
    private lateinit var kbdDigit: LinearLayout
    private lateinit var kbdAlpha: LinearLayout
    private lateinit var tvVersion: TextView
    /**
     * Set true by the 字母 key and false by the 数字 key and by resetToSwipeMode, alongside the
     * kbdDigit/kbdAlpha visibility swaps.
     */
    private var alphaMode = false
    /**
     * While false, a button click only reveals the field and keypad; once true, the click submits
     * with manual = true. setTaking also reads this flag to choose the button label.
     */
    private var manualMode = false

    private val kbKeys = ArrayList<View>()

    /**
     * Parsed from the saved config string in onCreate and holds the token and display names;
     * takeTicket returns at once while it is null.
     */
    private var mqttConfig: JSONObject? = null
    /**
     * True from setTaking(true) until a result reaches the UI thread, so scans or clicks during a
     * request are ignored.
     */
    private var isTaking = false

    companion object {
        private const val TAG = "MainActivity"
        private const val PREFS_NAME = "queue_prefs"
        private const val KEY_MQTT_CONFIG = "mqtt_config"
        private const val BASE_URL = "https://queue-api.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val cfgStr = prefs.getString(KEY_MQTT_CONFIG, null)

        // Checked before setContentView, so a device without a config never inflates the main
        // layout; the return skips all later setup.
        if (cfgStr.isNullOrEmpty()) {
            goLogin()
            return
        }

        setContentView(R.layout.activity_main)

        btnLogout = findViewById(R.id.btn_logout)
        btnTake = findViewById(R.id.btn_take)
        etWristBand = findViewById(R.id.et_wrist_band)
        tvTitle = findViewById(R.id.tv_title)
        tvDevice = findViewById(R.id.tv_device)
        tvTypeName = findViewById(R.id.tv_type_name)
        tvTicketNumber = findViewById(R.id.tv_ticket_number)
        tvWaiting = findViewById(R.id.tv_waiting)

        tvVersion = findViewById(R.id.tv_version)
        tvVersion.text = "设置 · v${BuildConfig.VERSION_NAME}"
        tvVersion.setOnClickListener { UpdateManager.showSettings(this) }

        kbdPanel = findViewById(R.id.kbd_panel)
        kbdDigit = findViewById(R.id.kbd_digit)
        kbdAlpha = findViewById(R.id.kbd_alpha)

        // Focus goes to the field at once so input arrives there with no tap needed.
        etWristBand.requestFocus()
        // Suppress the system keyboard; manual input goes through the on-screen keypad below.
        etWristBand.showSoftInputOnFocus = false
        buildKeyboard()

        // On a parse failure the same logout path runs and the rest of onCreate is skipped.
        try {
            mqttConfig = JSONObject(cfgStr)
        } catch (e: Exception) {
            Log.e(TAG, "config parse error", e)
            goLogin()
            return
        }

        // The fallback label is used only when the key is absent.
        tvTypeName.text = mqttConfig!!.optString("type_name", "助浴排队")
        // Show saved names right away, then refresh them from the server.
        applyNames(
            mqttConfig!!.optString("device_name", ""),
            mqttConfig!!.optString("company_name", "")
        )
        // The request runs asynchronously and may later replace the names just applied.
        refreshTitle()

        btnLogout.setOnClickListener {
            // Only the config key is removed, and the next onCreate sees it missing.
            prefs.edit().remove(KEY_MQTT_CONFIG).apply()
            goLogin()
        }

        btnTake.text = "人工取号"
        btnTake.setOnClickListener {
            if (!manualMode) {
                // First click: reveal the card input AND keypad together
                manualMode = true
                etWristBand.visibility = View.VISIBLE
                kbdPanel.visibility = View.VISIBLE
                btnTake.text = "开始取号"
            } else {
                takeTicket(manual = true)
            }
        }

        // DONE, UNSPECIFIED or a key-down Enter all submit. Submissions from here always use
        // manual = false, so even a typed value goes through IC-card resolution, and the isTaking
        // guard drops any repeat call while a request is running.
        etWristBand.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null &&
                event.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                enter
            ) {
                takeTicket(); true
            } else false
        }
    }

    private fun goLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to this screen
        // after logout.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    // ---------- Custom on-screen keypad (no system keyboard) ----------
    // Keys are built programmatically.

    private fun buildKeyboard() {
        // Converts dp to pixels with rounding; for example, 5 dp at density 1.5 gives 7.5 + 0.5 =
        // 8.0, which becomes 8 px.
        fun dpPx(v: Int): Int {
            val d = resources.displayMetrics.density
            return (v * d + 0.5f).toInt()
        }

        // Width 0 with weight 1 makes the keys in a row share its width equally, so a 3-key row
        // splits into thirds. Keys are unfocusable so focus never leaves etWristBand.
        fun newKey(label: String, soft: Boolean, onClick: () -> Unit): TextView {
            return TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0, dpPx(48), 1f
                ).apply {
                    marginStart = dpPx(5)
                    marginEnd = dpPx(5)
                }
                gravity = Gravity.CENTER
                text = label
                textSize = 17f
                setTextColor(getColor(if (soft) R.color.text_dim else R.color.key_ink))
                setBackgroundResource(
                    if (soft) R.drawable.bg_key_soft else R.drawable.bg_key_white
                )
                isFocusable = false
                isClickable = true
                setOnClickListener { onClick() }
                kbKeys += this
            }
        }

        // Each row is added to its container right away; a topMargin of 0 leaves the default
        // margin unset.
        fun newRow(container: LinearLayout, topMargin: Int = 10): LinearLayout {
            return LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { if (topMargin > 0) this.topMargin = dpPx(topMargin) }
                orientation = LinearLayout.HORIZONTAL
                container.addView(this)
            }
        }

        // Digit panel: 3 rows 1-9 + bottom row (字母/0/删除)
        listOf("123", "456", "789").forEach { row ->
            val r = newRow(kbdDigit, if (kbdDigit.childCount == 0) 0 else 10)
            row.forEach { c -> r.addView(newKey(c.toString(), false) { kbAppend(c) }) }
        }
        newRow(kbdDigit).apply {
            // The letter key hides the digit panel and shows the letter panel in its place.
            addView(newKey("字母", true) { alphaMode = true; kbdDigit.visibility = View.GONE; kbdAlpha.visibility = View.VISIBLE })
            addView(newKey("0", false) { kbAppend('0') })
            addView(newKey("删除", true) { kbBackspace() })
        }

        // Alpha panel: qwerty / asdf / zxcv rows + bottom row (数字/删除); keys show upper case
        listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").forEachIndexed { idx, row ->
            val r = newRow(kbdAlpha, if (idx == 0) 0 else 10)
            row.forEach { c ->
                val s = c.toString().uppercase(java.util.Locale.ROOT)
                // Labels are upper case, but the lower-case character is appended, so tapping "Q"
                // adds 'q'.
                r.addView(newKey(s, false) { kbAppend(c) })
            }
        }
        newRow(kbdAlpha).apply {
            addView(newKey("数字", true) { alphaMode = false; kbdAlpha.visibility = View.GONE; kbdDigit.visibility = View.VISIBLE })
            addView(newKey("删除", true) { kbBackspace() })
        }
    }

    private fun kbAppend(c: Char) {
        // The whole text is rebuilt and the cursor moved to the end, so characters always go at
        // the end whatever the cursor position.
        etWristBand.setText("${etWristBand.text}$c")
        etWristBand.setSelection(etWristBand.text.length)
    }

    private fun kbBackspace() {
        val cur = etWristBand.text.toString()
        // Does nothing on an empty field.
        if (cur.isNotEmpty()) {
            etWristBand.setText(cur.dropLast(1))
            etWristBand.setSelection(etWristBand.text.length)
        }
    }

    private fun resetToSwipeMode() {
        manualMode = false
        alphaMode = false
        kbdPanel.visibility = View.GONE
        // The digit panel is restored so the next manual entry starts on digits.
        kbdDigit.visibility = View.VISIBLE
        kbdAlpha.visibility = View.GONE
        btnTake.text = "人工取号"
        etWristBand.requestFocus()
    }

    private fun takeTicket(manual: Boolean = false) {
        // These checks run on the UI thread, before any thread is started.
        if (isTaking) return
        val cfg = mqttConfig ?: return
        val token = cfg.optString("token", "")
        // A missing token is treated as an expired login.
        if (token.isEmpty()) {
            toast("登录已失效，请重新登录")
            goLogin()
            return
        }

        val wristBand = etWristBand.text.toString().trim()
        if (wristBand.isEmpty()) {
            toast("请先刷手环或点击「人工取号」输入")
            return
        }

        // The flag is set before the thread starts, so a second call arriving now returns at the
        // guard.
        setTaking(true)

        Thread {
          try {
              // Auto mode: treat the scanned value as an IC card and resolve it to
              // the wristband via /line/LineApi.resolveIcCard.
              // Manual mode: the user typed a wristband directly.
              var band = wristBand
              // Only automatic submissions resolve the value through the IC-card endpoint; typed
              // values are used as they stand.
              if (!manual) {
                  try {
                      val icUrl = "$BASE_URL/line/LineApi.resolveIcCard"
                      val icBody = JSONObject().apply {
                          put("token", token)
                          put("ic_card", wristBand)
                      }.toString()

                      val (icResp, icCode) = httpPost(icUrl, icBody)

                      // Non-2xx: show an error and skip the take.
                      if (icCode !in 200..299) {
                          runOnUiThread {
                              setTaking(false)
                              clearInput()
                              showErrorDialog("网络错误($icCode)，无法识别手环")
                          }
                          return@Thread
                      }

                      val icJson = JSONObject(icResp)
                      val icData = icJson.optJSONObject("data")
                      val ringid = icData?.optString("ringid", "") ?: ""
                      // The IC card maps to no wristband: report it and skip the take.
                      if (icJson.optInt("code", -1) != 0 || ringid.isEmpty()) {
                          runOnUiThread {
                              setTaking(false)
                              clearInput()
                              showErrorDialog("手环号不存在，请重新输入或刷卡")
                          }
                          return@Thread
                      }
                      // Resolved wristband goes on to take a ticket.
                      band = ringid
                      runOnUiThread { toast("IC → 手环 $ringid") }
                  } catch (e: Exception) {
                      runOnUiThread {
                          setTaking(false)
                          clearInput()
                          showErrorDialog("网络错误，无法识别手环")
                      }
                      return@Thread
                  }
              }

              val url = "$BASE_URL/line/LineApi.takeTicket"
              val body = JSONObject().apply {
                  put("token", token)
                  put("wrist_band", band)
              }.toString()

              val result = httpPost(url, body)
              // The second element of the pair is the HTTP status.
              if (result.second !in 200..299) {
                  runOnUiThread { fail("网络错误(${result.second})") }
                  return@Thread
              }

              // A body that is not JSON throws here, and the outer catch turns that into a fail
              // toast.
              val json = JSONObject(result.first)
              val code = json.optInt("code", -1)
              if (code != 0) {
                  val msg = json.optString("msg", "取号失败")
                  runOnUiThread {
                      setTaking(false)
                      clearInput()
                      when {
                          // code 2: clear the saved config and return to the login page.
                          code == 2 -> {
                              toast(msg)
                              getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                                  .edit().remove(KEY_MQTT_CONFIG).apply()
                              goLogin()
                          }
                          // Manual mode: show server msg; user clicks "人工取号" to retry.
                          manual -> showErrorDialog(msg)
                          // Reader mode: toast only, stay on the swipe page.
                          else -> toast(msg)
                      }
                  }
                  return@Thread
              }

        val data = json.optJSONObject("data")
            if (data == null) {
                runOnUiThread { fail("返回数据异常") }
                return@Thread
            }

            // An absent waiting_count becomes -1, which the UI shows as "0".
            val number = data.optString("number", "")
            val waitingCount = data.optInt("waiting_count", -1)
            val savedBand = data.optString("wrist_band", "")
            // The server's wrist_band is preferred; if it is blank, the value that was sent is
            // shown.
            val displayBand = if (savedBand.isNotBlank()) savedBand else band
            val isDuplicated = data.optInt("duplicated", 0) == 1 // server marks a repeat take

            runOnUiThread {
                setTaking(false)
                // This field shows the waiting count, not the ticket number; for example,
                // waiting_count 3 shows "3", and 0 or -1 shows "0".
                tvTicketNumber.text = if (waitingCount > 0) "$waitingCount" else "0"
                tvWaiting.text = if (number.isNotBlank()) "您的号码 $number" else "请刷手环"
                etWristBand.text.clear()
                // After each resolved take — success or duplicate — return to the
                // swipe/wait state: clear the manual keypad, restore the button
                // labels, and refocus input so the next scan works immediately.
                resetToSwipeMode()
                if (isDuplicated) {
                    // Repeat take → dialog with the queue position.
                    clearInput()
                    // For example, with waiting_count 2 the dialog reads "您前面还有 2 人，" before the
                    // wait notice.
                    val aheadHint = if (waitingCount > 0) "您前面还有 $waitingCount 人，" else ""
                    showErrorDialog("手环 $displayBand 已取号，${aheadHint}请耐心等待")
                } else {
                    toast("手环 $displayBand 取号成功：$number")
                }
                // Pulse the button scale
                btnTake.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).withEndAction {
                    btnTake.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                }.start()
            }
          } catch (e: Exception) {
              // Any other error (JSON parse / network) ends the take with a toast.
              Log.e(TAG, "takeTicket error", e)
              // If e.message is null, the toast shows the text "null".
              runOnUiThread { fail("网络错误: ${e.message}") }
          }
        }.start()
    }

    /**
     * Used for errors after IC resolution; it unlocks the button, clears the field and shows only
     * a toast.
     */
    private fun fail(msg: String) {
        setTaking(false)
        etWristBand.text.clear()
        toast(msg)
    }

    private fun clearInput() {
        etWristBand.text.clear()
    }

    private fun showErrorDialog(msg: String) {
        // Modal notice with a single dismiss button.
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(msg)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun setTaking(taking: Boolean) {
        isTaking = taking
        btnTake.isEnabled = !taking
        // The busy label wins; otherwise the label matches the current mode.
        btnTake.text = when {
            taking -> "取号中..."
            manualMode -> "开始取号"
            else -> "人工取号"
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** Apply the company/screen names to the title and the corner label. */
    private fun applyNames(screenName: String, companyName: String) {
        // For example, a blank screen name with company "A" gives title "A" and device "A".
        // Because they are equal, the corner label is hidden. If both names are blank, the default
        // title shows and the corner label is also hidden.
        val title = screenName.ifBlank { companyName }.ifBlank { "示例取号机" }
        tvTitle.text = title
        val device = companyName.ifBlank { screenName }
        tvDevice.text = device
        tvDevice.visibility = if (device.isBlank() || device == title) View.GONE else View.VISIBLE
    }

    /** Refresh screen_name / company_name from the server. */
    private fun refreshTitle() {
        val token = mqttConfig?.optString("token", "") ?: ""
        // Without a token, the names from the saved config stay as they are.
        if (token.isEmpty()) return
        Thread {
            try {
                val body = JSONObject().apply { put("token", token) }.toString()
                val (resp, code) = httpPost("$BASE_URL/line/LineApi.companyInfo", body)
                if (code !in 200..299) return@Thread
                val json = JSONObject(resp)
                // Only override on an explicit success; any non-zero code keeps
                // the names we already showed.
                if (json.optInt("code", -1) != 0) return@Thread
                val data = json.optJSONObject("data") ?: return@Thread
                val screen = data.optString("screen_name")
                val comp = data.optString("company_name")
                runOnUiThread {
                    // The isFinishing check keeps late responses from updating a closing activity.
                    if (!isFinishing) applyNames(screen, comp)
                }
            } catch (e: Exception) {
                // Keep the names already shown.
            }
        }.start()
    }

    /** Returns (responseBody, httpCode). */
    private fun httpPost(urlStr: String, body: String): Pair<String, Int> {
        // Blocks the calling thread; each caller here runs it on a background thread.
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return try {
            conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
            conn.outputStream.flush()

            val code = conn.responseCode
            // On an error status without an error stream it falls back to inputStream, which
            // HttpURLConnection throws on for 4xx/5xx codes. The exception then reaches the
            // caller's catch.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
            val text = StringBuilder()
            stream.bufferedReader(Charsets.UTF_8).use { r ->
                var line: String? = r.readLine()
                // readLine drops line breaks, so a multi-line body is joined into one string,
                // which JSON parsing accepts.
                while (line != null) { text.append(line); line = r.readLine() }
            }
            text.toString() to code
        } finally {
            // Disconnects in finally, so the connection is released even when writing or reading
            // throws.
            conn.disconnect()
        }
    }
}
