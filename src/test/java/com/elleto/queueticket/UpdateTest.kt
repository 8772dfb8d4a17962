/*
 * Checks the online update end to end, and AppVersion.parse on its own. checkForUpdate logs in,
 * opens the settings dialog from the version label and starts the check. QueueServer answers
 * version.json with the size and md5 of its package file and serves that same file, so a completed
 * install hand-over means both checks in UpdateManager passed. QueueServer.version is one object
 * for the whole JVM, so a test that changes it restores it afterwards.
 */
package com.elleto.queueticket

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.QueueServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /** Opens 设置 from the main screen's version label and presses 检查更新. */
    private fun checkForUpdate(): MainActivity {
        val main = loginAndOpenMain()
        main.findViewById<TextView>(R.id.tv_version).performClick()
        // The settings dialog is the latest one shown, and its positive button starts checkUpdate.
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return main
    }

    @Test
    fun newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        val main = checkForUpdate()
        // Waits for the offer dialog, recognised by the release date from the version record
        // appearing in its message.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains("2026-12-01") == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("发现新版本 v1.0.22", offer.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        var install: Intent? = null
        // The installer intent is started only after the download has passed its size and md5
        // checks.
        idleUntil { shadowOf(main).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("com.elleto.queueticket.fileprovider", install!!.data!!.authority)
        // Reading through the content resolver uses the FileProvider grant and must give back the
        // served package file byte for byte.
        val downloaded = main.contentResolver.openInputStream(install!!.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File("stubs/queueticket-1.0.22.apk").readBytes(), downloaded)
    }

    @Test
    fun versionNotAboveThisOneIsLatest() {
        val served = QueueServer.version.getInt("versionCode")
        // Serving a code equal to this build's takes the not-newer branch, so no offer and no
        // install follow.
        QueueServer.version.put("versionCode", BuildConfig.VERSION_CODE)
        try {
            val main = checkForUpdate()
            idleUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
            assertNull(shadowOf(main).nextStartedActivity)
        } finally {
            QueueServer.version.put("versionCode", served)
        }
    }

    @Test
    fun parseKeepsOnlyUsableVersions() {
        // apkUrl is accepted as the download address when apk is absent.
        val v = AppVersion.parse("""{"versionCode":22,"versionName":"1.0.22","apkUrl":"https://h/a.apk","size":5,"force":true}""")!!
        assertEquals("https://h/a.apk", v.apk)
        assertEquals(5L, v.size)
        assertEquals(true, v.force)
        // apk wins over apkUrl when both are given.
        assertEquals("https://h/b.apk", AppVersion.parse("""{"versionCode":22,"apk":"https://h/b.apk","apkUrl":"https://h/a.apk"}""")!!.apk)
        // Records without a usable versionCode or download address, or text that isn't valid JSON,
        // parse to null instead of throwing.
        assertNull(AppVersion.parse("""{"versionCode":0,"apk":"https://h/a.apk"}"""))
        assertNull(AppVersion.parse("""{"versionCode":22,"apk":""}"""))
        assertNull(AppVersion.parse("""{"versionCode":22"""))
    }
}
