package com.elleto.queueticket

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** 设置对话框：显示当前版本 */
object UpdateManager {

    fun showSettings(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("设置")
            .setMessage("当前版本 v${BuildConfig.VERSION_NAME}")
            .setNegativeButton("关闭", null)
            .show()
    }
}
