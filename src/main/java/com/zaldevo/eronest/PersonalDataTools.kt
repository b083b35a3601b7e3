/*
 * Saves a personal-data JSON export to a file the user picks in the system document creator.
 * handle validates the request, keeps the Flutter result and the bytes, and starts
 * ACTION_CREATE_DOCUMENT. activityResult, which the owning activity must forward, writes the bytes
 * on a single worker thread and answers on the main thread. Only one save can be pending at a
 * time, and the byte copy is zeroed once it has been written or dropped.
 */
package com.zaldevo.eronest

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import org.json.JSONObject

internal class PersonalDataTools(private val activity: Activity) {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var reply: MethodChannel.Result? = null
    private var content: ByteArray? = null

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "save") {
            result.notImplemented()
            return
        }
        if (reply != null) {
            result.error("busy", "Penyimpanan masih terbuka", null)
            return
        }
        val json = call.argument<String>("json")
        val filename = call.argument<String>("filename")
        val bytes = json?.toByteArray(Charsets.UTF_8)
        val payload = runCatching {
            JSONObject(json.orEmpty()).optString("format") == "eronest.personal-data.v1"
        }.getOrDefault(false)
        // The JSON must parse with format "eronest.personal-data.v1" and be at most 8 MiB
        // (8,388,608 bytes) as UTF-8. The filename must be "eronest-data-" plus 36 lowercase hex
        // or dash characters plus ".json".
        if (!payload || bytes == null || bytes.size > 8 * 1024 * 1024 || filename == null || !filename.matches(Regex("eronest-data-[0-9a-f-]{36}\\.json"))) {
            result.error("invalid", "Salinan data tidak valid", null)
            return
        }

        // The save counts as pending until activityResult or detach clears these fields.
        reply = result
        content = bytes
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
            putExtra(Intent.EXTRA_TITLE, filename)
        }
        try {
            activity.startActivityForResult(intent, request)
        } catch (_: Exception) {
            clear()
            result.error("picker", "Pemilih dokumen tidak tersedia", null)
        }
    }

    fun activityResult(request: Int, resultCode: Int, data: Intent?): Boolean {
        // Any other request code belongs to another handler, so returning false lets the caller
        // pass it on.
        if (request != PersonalDataTools.request) return false
        val pending = reply
        val bytes = content
        val uri = data?.data
        reply = null
        content = null
        // A cancelled picker is reported as success(false), not as an error.
        if (resultCode != Activity.RESULT_OK || uri == null || bytes == null) {
            bytes?.fill(0)
            pending?.success(false)
            return true
        }

        worker.execute {
            val saved = try {
                // Mode "wt" truncates an existing file before writing, and a null stream counts as
                // a failed save.
                activity.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                    output.write(bytes)
                    output.flush()
                    true
                } ?: false
            } catch (_: Exception) {
                false
            } finally {
                bytes.fill(0)
            }
            // The Flutter result is answered back on the main thread.
            main.post {
                if (saved) pending?.success(true) else pending?.error("write", "Salinan belum tersimpan", null)
            }
        }
        return true
    }

    private fun clear() {
        content?.fill(0)
        content = null
        reply = null
    }

    fun detach() {
        // A save still waiting for the picker gets a "closed" error before its state is cleared.
        reply?.error("closed", "Penyimpanan dibatalkan", null)
        clear()
        worker.shutdown()
    }

    private companion object {
        const val request = 841
    }
}
