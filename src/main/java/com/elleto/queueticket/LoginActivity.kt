/*
 * Validates the typed credentials, posts them as JSON to the login endpoint on a background
 * thread, and on success saves a settings object under one preferences key before replacing the
 * task with MainActivity. doLogin drives the flow: setLoading(true) disables the button before the
 * request, and every exit after that point calls fail or setLoading(false) back on the UI thread.
 * httpPost hands back the body together with the status code, so doLogin checks the HTTP status
 * first, then the body's code field, then its data object.
 */
package com.elleto.queueticket

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 登录界面
 * 调用登录接口 LineApi.login，获取 token + 客户配置，自动配置 MQTT + TTS
 * 账号密码不存储（仅用于获取 token）
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoginActivity"
        private const val LOGIN_URL = "https://queue.example/line/LineApi.login"
        private const val PREFS_NAME = "queue_prefs"
        /**
         * Preferences key under which doLogin stores the whole saved configuration as a single
         * JSON string.
         */
        private const val KEY_MQTT_CONFIG = "mqtt_config"
    }

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var tvError: TextView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.et_username)
        etPassword = findViewById(R.id.et_password)
        btnLogin = findViewById(R.id.btn_login)
        tvError = findViewById(R.id.tv_error)
        progress = findViewById(R.id.progress)

        btnLogin.setOnClickListener { doLogin() }

        // 密码框回车也触发登录
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                // Returning true consumes the editor action so the keyboard does not handle it
                // again. Like the disabled button, it starts no second login while one is running.
                if (btnLogin.isEnabled) doLogin(); true
            } else false
        }
    }

    private fun doLogin() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // Empty fields return before setLoading, so the button stays enabled and only the error
        // text appears.
        if (TextUtils.isEmpty(username)) { showError("请输入账号"); return }
        if (TextUtils.isEmpty(password)) { showError("请输入密码"); return }

        setLoading(true)
        tvError.visibility = View.GONE

        // Network I/O runs off the main thread, so every view change inside this block goes
        // through runOnUiThread.
        Thread {
            try {
                // Both values go through jsonEscape because the body is assembled by string
                // template rather than by JSONObject.
                val body = """{"username":"${jsonEscape(username)}","password":"${jsonEscape(password)}","client_type":"ticket"}"""
                val (responseBody, statusCode) = httpPost(LOGIN_URL, body)
                android.util.Log.d(TAG, "Login response code: $statusCode")

                // The status is checked before any parsing, so a 500, for example, shows its
                // number instead of a JSON parse error.
                if (statusCode !in 200..299) {
                    runOnUiThread { fail("网络错误($statusCode)") }
                    return@Thread
                }

                val json = JSONObject(responseBody)
                // A missing code field reads as -1 and fails like any other value except 0.
                val code = json.optInt("code", -1)
                if (code != 0) {
                    val msg = json.optString("msg", "登录失败")
                    runOnUiThread { fail(msg) }
                    return@Thread
                }

                val data = json.optJSONObject("data")
                if (data == null) {
                    runOnUiThread { fail("返回数据异常") }
                    return@Thread
                }

                // 提取配置，存入 SharedPreferences
                val cfg = JSONObject().apply {
                    put("token", data.optString("token"))
                    put("client_id", data.optString("client_id"))
                    put("device_name", data.optString("name"))
                    put("company_name", data.optString("company_name"))
                    put("role", data.optString("role", "ticket"))
                    put("typeid", data.optString("typeid", "1"))
                    put("type_name", data.optString("type_name", "助浴排队"))
                    // MQTT 配置（兼容两种字段名）
                    put("broker", data.optString("mqtt_broker").ifBlank { data.optString("broker", "tcp://broker.emqx.io:1883") })
                    put("topic", data.optString("topic").ifBlank { data.optString("mqtt_topic", "queuescreen") })
                    put("username", data.optString("mqtt_username").ifBlank { data.optString("mqtt_user") })
                    put("password", data.optString("mqtt_password").ifBlank { data.optString("mqtt_pass") })
                    // TTS
                    put("tts_api_key", data.optString("tts_api_key"))
                    put("tts_secret_key", data.optString("tts_secret_key"))
                    put("base_url", "https://queue.example")
                }

                // apply() writes to disk asynchronously, but the new value is already in memory
                // when MainActivity starts.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit().putString(KEY_MQTT_CONFIG, cfg.toString()).apply()

                runOnUiThread {
                    setLoading(false)
                    // 跳转主界面
                    startActivity(Intent(this, MainActivity::class.java).apply {
                        // CLEAR_TASK with NEW_TASK empties the current task, so Back from
                        // MainActivity does not return to this login screen.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                    finish()
                }

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Login error", e)
                // Any throw, such as a timeout, or invalid JSON in the response body, ends here
                // and shows the exception message.
                runOnUiThread { fail("网络错误: ${e.message}") }
            }
        }.start()
    }

    private fun fail(msg: String) {
        setLoading(false)
        showError(msg)
    }

    private fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    private fun setLoading(loading: Boolean) {
        btnLogin.isEnabled = !loading
        btnLogin.text = if (loading) "登录中..." else "登  录"
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again.
     */
    private fun jsonEscape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun httpPost(urlStr: String, body: String): Pair<String, Int> {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
            conn.outputStream.flush()
            val code = conn.responseCode
            // A non-2xx status is read from errorStream, falling back to inputStream if that is
            // null; that fallback throws for an error status, and doLogin catches it.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val sb = StringBuilder()
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { r ->
                var line: String?
                while (r.readLine().also { line = it } != null) sb.append(line)
            }
            return Pair(sb.toString(), code)
        } finally {
            // disconnect runs even when writing or reading throws.
            conn.disconnect()
        }
    }
}
