package com.zaldevo.eronest

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The pilot self-update through eronest/update, against the release server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class PilotUpdateTest {
    private val apk = ByteArray(1_200_000) { (it * 31 + it / 977).toByte() }
    private val activity by lazy { launch().get() }

    @Before
    fun host() {
        StandIn.start()
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
    }

    private fun release(sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) {
        val name = "eronest-pilot-1.0.1-arm64-debug.apk"
        File(StandIn.releases, name).writeBytes(apk)
        File(StandIn.releases, "release.json").writeText(JSONObject(mapOf(
            "available" to true, "schema" to 1, "channel" to "pilot", "version_name" to "1.0.1", "version_code" to 2,
            "url" to "${UpdateRules.origin}/download/$name", "bytes" to apk.size, "sha256" to sha256,
            "signer_sha256" to UpdateRules.signer, "package_name" to "com.zaldevo.eronest", "min_sdk" to 24,
            "abi" to "arm64-v8a", "notes" to listOf("Deteksi benturan lebih cepat"),
        )).toString())
    }

    private fun update(method: String) = activity.flutter.call("eronest/update", method).await()

    private fun finished(): Map<*, *> {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val status = update("status").value as Map<*, *>
            if (status["phase"] in listOf("failed", "cancelled", "ready")) return status
            Thread.sleep(20)
        }
        error("the download did not end")
    }

    @Test
    fun checkShowsTheReleaseAndDownloadStopsAtTheSignerCheck() {
        release()
        val shown = update("check").value as Map<*, *>
        assertEquals(
            listOf(true, true, true, "1.0.1", listOf("Deteksi benturan lebih cepat")),
            listOf("available", "newer", "compatible", "version_name", "notes").map { shown[it] },
        )
        assertEquals(true, update("download").value)
        val status = finished()
        assertEquals("failed" to apk.size.toLong(), status["phase"] to status["received"])
        assertTrue(File(activity.filesDir, "updates").list()!!.isEmpty())
    }

    @Test
    fun cancelledAndMismatchedDownloads() {
        release()
        update("download")
        update("cancel")
        assertEquals("cancelled", finished()["phase"])
        release(sha256 = "0".repeat(64))
        // The cancelled run lets go of the worker just after it reports.
        while (update("download").value != true) Thread.sleep(10)
        assertEquals("failed", finished()["phase"])
    }

    @Test
    fun installNeedsPermissionAndScreensOpen() {
        assertEquals("permission", update("install").error?.code)
        update("settings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to Uri.parse("package:com.zaldevo.eronest"), settings.action to settings.data)
        update("downloadPage")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://updates.example/download"), page.action to page.data)
    }
}
