/*
 * Shows the settings dialog with the running version and, on request, runs an online update.
 * checkUpdate fetches the version record from the base_url saved in the login config, and
 * showNewVersion offers any record with a higher versionCode. download then streams the package
 * into the cache directory while hashing it, and install hands it to the system installer through
 * FileProvider. Network work runs on plain background threads, and every result goes back through
 * runOnUiThread before a dialog or toast is shown. The object keeps no state between calls; each
 * step passes its AppVersion or File on to the next.
 */
package com.elleto.queueticket

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * 设置与在线更新
 * 检查 <base_url>/app/ticket/version.json（base_url 来自登录保存的配置），
 * 有新版本时下载 APK 到缓存目录，校验大小与 md5 后交给系统安装器
 */
object UpdateManager {

    private const val TAG = "UpdateManager"
    /**
     * These must be the preferences file and key the login config is saved under, or checkUpdate
     * finds no base_url and every check fails.
     */
    private const val PREFS_NAME = "queue_prefs"
    private const val KEY_MQTT_CONFIG = "mqtt_config"
    private const val VERSION_PATH = "/app/ticket/version.json"

    fun showSettings(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("设置")
            .setMessage("当前版本 v${BuildConfig.VERSION_NAME}")
            .setPositiveButton("检查更新") { _, _ -> checkUpdate(activity) }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun checkUpdate(activity: Activity) {
        val cfg = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_MQTT_CONFIG, null)
        // Network calls run off the main thread; the result is shown through runOnUiThread.
        Thread {
            val version = try {
                // With no saved config or no base_url, optString yields nothing to prefix, so the
                // URL is only the path; URL() then throws, and the catch turns that into the
                // failure toast.
                val conn = open(JSONObject(cfg ?: "{}").optString("base_url") + VERSION_PATH)
                try {
                    AppVersion.parse(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "check update error", e)
                null
            }
            activity.runOnUiThread {
                when {
                    // A null from AppVersion.parse and any exception caught above both end here as
                    // the same failure toast.
                    version == null -> toast(activity, "检查更新失败")
                    // Only a strictly higher versionCode is offered; for example, a served 22
                    // against a build of 22 reports up to date.
                    version.versionCode <= BuildConfig.VERSION_CODE -> toast(activity, "已是最新版本")
                    else -> showNewVersion(activity, version)
                }
            }
        }.start()
    }

    private fun showNewVersion(activity: Activity, v: AppVersion) {
        AlertDialog.Builder(activity)
            .setTitle("发现新版本 v${v.versionName}")
            .setMessage("${v.notes}\n\n发布日期：${v.pubDate}")
            // A forced update can only be accepted.
            .setCancelable(!v.force)
            .setPositiveButton("立即更新") { _, _ -> download(activity, v) }
            .apply { if (!v.force) setNegativeButton("以后再说", null) }
            .show()
    }

    private fun download(activity: Activity, v: AppVersion) {
        toast(activity, "正在下载 v${v.versionName}")
        Thread {
            // The file is named by versionCode, so a repeat download of the same version
            // overwrites the earlier file.
            val file = File(activity.cacheDir, "update-${v.versionCode}.apk")
            val error = try {
                val md = MessageDigest.getInstance("MD5")
                val conn = open(v.apk)
                try {
                    // The digest is updated as bytes are copied, so the md5 covers exactly what
                    // was written without reading the file a second time.
                    file.outputStream().use { out -> DigestInputStream(conn.inputStream, md).use { it.copyTo(out) } }
                } finally {
                    conn.disconnect()
                }
                // Each byte becomes two lowercase hex digits; the comparison below ignores case
                // anyway.
                val md5 = md.digest().joinToString("") { "%02x".format(it) }
                // Size and md5 are checked only where the version record gives them.
                when {
                    v.size > 0 && file.length() != v.size -> "安装包大小不符"
                    v.md5.isNotEmpty() && !md5.equals(v.md5, ignoreCase = true) -> "安装包校验失败"
                    else -> null
                }
            } catch (e: Exception) {
                Log.e(TAG, "download error", e)
                "下载失败: ${e.message}"
            }
            activity.runOnUiThread {
                if (error == null) {
                    install(activity, file)
                } else {
                    // A failed or mismatched file is deleted, so no unverified package stays in
                    // the cache to be installed later.
                    file.delete()
                    toast(activity, error)
                }
            }
        }.start()
    }

    private fun install(activity: Activity, file: File) {
        // The authority must match a FileProvider declared for this app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        // Reading responseCode makes the connection and sends the request; a non-2xx code
        // disconnects and throws, and both callers catch and report that.
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw IOException("HTTP $code")
        }
        return conn
    }

    private fun toast(activity: Activity, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
