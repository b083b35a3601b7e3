/*
 * Bridges a Flutter method channel to Android so Dart can save geotagged JPEG photos, play a
 * shutter click and receive volume-key presses. A "save" call is checked, then encoded with
 * GpsPhotoJpeg on one background worker. On Android 10 and later it is written into MediaStore
 * under Pictures/Eronest; below that, the bytes are parked until the document picker returns
 * through activityResult. Finished saves are remembered by metadata id in shared preferences, so a
 * repeated id is answered with the stored URI. The host activity must forward key events, activity
 * results, pause and detach.
 */
package com.zaldevo.eronest

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaActionSound
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class GpsPhotoTools(private val activity: Activity) {
    /**
     * Null until configure runs and again after detach; key then sends nothing.
     */
    private var channel: MethodChannel? = null
    /**
     * A single thread, so encode and write jobs run one at a time in the order they were
     * submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Maps a metadata id to the URI string of its finished save.
     */
    private val saved = activity.getSharedPreferences("eronest-gps-photo-saved", Context.MODE_PRIVATE)
    private val sound = MediaActionSound()
    /**
     * Request code that activityResult matches to claim the picker's result.
     */
    private val documentCode = 9510
    /**
     * Non-null only while the document picker is open; it also blocks new saves.
     */
    private var documentReply: MethodChannel.Result? = null
    private var documentBytes: ByteArray? = null
    private var documentId: String? = null
    /**
     * Volume keys are intercepted only while this is true and mode is not "system".
     */
    private var active = false
    private var mode = "system"
    /**
     * Covers encoding and the MediaStore write, so a second save is rejected as busy.
     */
    private var saving = false
    /**
     * Once set, work that finishes later no longer answers its Dart result.
     */
    private var detached = false

    fun configure(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "eronest/gps_photo").also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "volumeMode" -> {
                        // A missing or unknown mode falls back to "system", which turns
                        // interception off in key.
                        mode = call.argument<String>("mode")
                            ?.takeIf { it == "shutter" || it == "zoom" || it == "system" }
                            ?: "system"
                        // Only an explicit true enables interception; a missing argument disables
                        // it.
                        active = call.argument<Boolean>("enabled") == true
                        result.success(true)
                    }
                    "save" -> {
                        val bytes = call.argument<ByteArray>("bytes")
                        // Any parse failure becomes null and is reported below as the "metadata"
                        // error.
                        val metadata = try { GpsPhotoMetadata.parse(call.argument("metadata")) } catch (_: Exception) { null }
                        val quality = call.argument<Int>("quality") ?: 88
                        // The id lookup comes before the busy and size checks, so an id saved
                        // before returns its URI even if another save is running or the bytes are
                        // missing.
                        if (metadata != null) saved.getString(metadata.id, null)?.let {
                            result.success(it)
                            return@setMethodCallHandler
                        }
                        when {
                            metadata == null -> result.error("metadata", "Metadata foto tidak valid atau sudah kedaluwarsa.", null)
                            saving || documentReply != null -> result.error("busy", "Penyimpanan foto masih berjalan.", null)
                            // The limit is 16_777_216 bytes (16 MiB) of input.
                            bytes == null || bytes.size > 16_777_216 -> result.error("image", "Foto terlalu besar.", null)
                            else -> {
                                // Set before the job is queued and cleared on the UI thread by
                                // each path that finishes it.
                                saving = true
                                worker.execute {
                                    try {
                                        val encoded = GpsPhotoJpeg.encode(activity, bytes, metadata, quality)
                                        // The temporary file is deleted even when reading it
                                        // throws.
                                        val data = try { encoded.readBytes() } finally { encoded.delete() }
                                        val name = "Eronest_GPS_${metadata.id}.jpg"
                                        // Before Android 10 the user picks the destination through the document picker.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) activity.runOnUiThread {
                                            // Cleared before the picker opens; from here
                                            // documentReply is what keeps other saves out.
                                            saving = false
                                            // After detach the result is left unanswered and
                                            // nothing is parked.
                                            if (detached) return@runOnUiThread
                                            documentBytes = data
                                            documentId = metadata.id
                                            // Kept so activityResult can answer it once the user
                                            // has chosen a location.
                                            documentReply = result
                                            try {
                                                activity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                                                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/jpeg")
                                                    .putExtra(Intent.EXTRA_TITLE, name), documentCode)
                                            } catch (_: Exception) {
                                                documentReply = null
                                                documentBytes = null
                                                result.error("save", "Pemilih lokasi simpan tidak tersedia.", null)
                                            }
                                        } else {
                                            val resolver = activity.contentResolver
                                            val values = ContentValues().apply {
                                                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                                                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                                put(MediaStore.Images.Media.RELATIVE_PATH,
                                                    Environment.DIRECTORY_PICTURES + "/Eronest")
                                                put(MediaStore.Images.Media.DATE_TAKEN, metadata.captured)
                                                // The pending flag keeps the entry hidden from other
                                                // apps until it is cleared after the write.
                                                put(MediaStore.Images.Media.IS_PENDING, 1)
                                            }
                                            val uri = resolver.insert(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                                                ?: throw IllegalStateException()
                                            try {
                                                resolver.openOutputStream(uri, "w")!!.use { stream ->
                                                    stream.write(data); stream.flush()
                                                }
                                                // check throws unless exactly one row changed, which
                                                // sends control to the delete below.
                                                check(resolver.update(uri, ContentValues().apply {
                                                    put(MediaStore.Images.Media.IS_PENDING, 0)
                                                }, null, null) == 1)
                                            } catch (error: Throwable) {
                                                // Drop the half-written entry before reporting the failure.
                                                try { resolver.delete(uri, null, null) } catch (_: Exception) {}
                                                throw error
                                            }
                                            activity.runOnUiThread {
                                                saving = false
                                                remember(metadata.id, uri.toString())
                                                if (!detached) result.success(uri.toString())
                                            }
                                        }
                                    } catch (_: OutOfMemoryError) {
                                        activity.runOnUiThread {
                                            saving = false
                                            if (!detached) result.error(
                                                "memory", "Memori tidak cukup. Tutup aplikasi lain dan coba lagi.", null)
                                        }
                                    } catch (_: Exception) {
                                        activity.runOnUiThread {
                                            saving = false
                                            if (!detached) result.error("save", "Foto belum tersimpan. Coba lagi.", null)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    "shutterSound" -> {
                        // Playback failures are ignored and the call still reports success.
                        try { sound.play(MediaActionSound.SHUTTER_CLICK) } catch (_: Exception) {}
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Returns true to consume the key. Only the first press (repeatCount 0) is sent, but repeats
     * and key-up are consumed too, so the system volume stays put; holding volume up sends one
     * "volumeButton" with direction 1.
     */
    fun key(event: KeyEvent): Boolean {
        if (!active || mode == "system" || event.keyCode !in listOf(
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            channel?.invokeMethod("volumeButton", mapOf(
                "direction" to if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) 1 else -1))
        }
        return true
    }

    fun activityResult(code: Int, status: Int, data: Intent?): Boolean {
        // False lets the host hand other request codes elsewhere.
        if (code != documentCode) return false
        val reply = documentReply
        val bytes = documentBytes
        val id = documentId
        // Cleared before any branch, so a second result with this code finds no reply and is
        // consumed silently.
        documentReply = null; documentBytes = null; documentId = null
        if (reply == null) return true
        val uri = data?.data
        if (status != Activity.RESULT_OK || uri == null || bytes == null) {
            // Cancelling the picker is answered with null, not an error.
            reply.success(null); return true
        }
        worker.execute {
            try {
                // The chosen document is written on the worker, off the UI thread.
                activity.contentResolver.openOutputStream(uri, "w")!!.use { stream ->
                    stream.write(bytes); stream.flush()
                }
                activity.runOnUiThread {
                    id?.let { remember(it, uri.toString()) }
                    if (!detached) reply.success(uri.toString())
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    if (!detached) reply.error("save", "Foto belum tersimpan.", null)
                }
            }
        }
        return true
    }

    // Keeps at most 32 remembered saves, dropping the oldest keys first.
    private fun remember(id: String, uri: String) {
        // A snapshot of all stored entries; the editor changes apply after it is taken.
        val all = saved.all
        val editor = saved.edit()
        // With 40 entries, 9 keys are removed, leaving 31 before the new one brings it to 32.
        if (all.size >= 32) all.keys.take(all.size - 31).forEach { editor.remove(it) }
        editor.putString(id, uri).apply()
    }

    /**
     * Only interception stops; mode is kept until the next "volumeMode" call.
     */
    fun pause() { active = false }

    fun detach() {
        // Set first, so worker callbacks that run later stay silent.
        detached = true
        active = false
        channel?.setMethodCallHandler(null)
        channel = null
        // An open picker request is answered with null so Dart is not left waiting.
        try { documentReply?.success(null) } catch (_: Exception) {}
        documentReply = null
        documentBytes = null
        sound.release()
        // Queued jobs still run to the end, but no new work is accepted.
        worker.shutdown()
    }
}
