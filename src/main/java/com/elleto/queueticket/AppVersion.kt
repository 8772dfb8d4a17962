/*
 * Holds the fields of an app update manifest and builds them from JSON text through parse, where
 * each missing key falls back to zero, false or an empty string.
 */
package com.elleto.queueticket

import org.json.JSONObject

/** 版本信息，parse 解析失败或内容无效时返回 null */
data class AppVersion(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apk: String = "",
    val size: Long = 0,
    val md5: String = "",
    val notes: String = "",
    val force: Boolean = false,
    val pubDate: String = ""
) {
    companion object {
        fun parse(text: String): AppVersion? = try {
            val o = JSONObject(text)
            val v = AppVersion(
                versionCode = o.optInt("versionCode"),
                versionName = o.optString("versionName"),
                apk = o.optString("apk", o.optString("apkUrl", "")), // 兼容两种字段名
                size = o.optLong("size"),
                md5 = o.optString("md5"),
                notes = o.optString("notes"),
                force = o.optBoolean("force"),
                pubDate = o.optString("pubDate")
            )
            // Only a positive versionCode together with a non-empty apk counts as a usable
            // version; for example versionCode 0, or neither apk nor apkUrl present, yields null.
            if (v.versionCode > 0 && v.apk.isNotEmpty()) v else null
        } catch (e: Exception) { null }
    }
}
