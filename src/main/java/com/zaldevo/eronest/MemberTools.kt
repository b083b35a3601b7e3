/*
 * Lets the Dart side pick a gallery image, share invite text, or turn image bytes into a square
 * avatar. A pick stores its channel result in reply until activityResult receives the matching
 * request code. Both a picked stream and passed-in bytes go through process, which runs resize on
 * a background thread and posts the reply back on the UI thread. resize opens the source up to
 * three times (bounds, sampled decode, EXIF orientation), rotates, center-crops and scales to a
 * 256 by 256 PNG. Only one pick can be open at a time, and detach answers it with null.
 */
package com.zaldevo.eronest

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

class MemberTools(private val activity: MainActivity) {
  /**
   * Holds the result of the one pick in progress. Non-null means a picker is open, and it is
   * cleared before being answered so no result is replied to twice.
   */
  private var reply: MethodChannel.Result? = null
  /**
   * Request code that activityResult matches to recognize its own picker result.
   */
  private val pickCode = 781

  fun handle(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "pickAvatar" -> {
        // A second pickAvatar while one is open is refused at once, and the first caller's result
        // stays stored.
        if (reply != null) return result.error("pending", "Pemilihan foto masih terbuka.", null)
        reply = result
        try {
          activity.startActivityForResult(
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
            pickCode,
          )
        } catch (_: Exception) {
          // Clears the stored result so a later pick is not refused as pending.
          reply = null
          result.error("gallery", "Galeri tidak tersedia.", null)
        }
      }
      "shareText" -> {
        val text = call.argument<String>("text")
        // Null text or text over 4000 characters is refused before any intent is built.
        if (text == null || text.length > 4000) return result.error("share", "Undangan tidak valid.", null)
        try {
          activity.startActivity(
            Intent.createChooser(
              Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
              "Bagikan undangan Eronest",
            ),
          )
          // Success means the chooser was started, not that anything was shared.
          result.success(true)
        } catch (_: Exception) {
          result.error("share", "Aplikasi berbagi tidak tersedia. Gunakan Salin kode.", null)
        }
      }
      "resizeAvatar" -> {
        val bytes = call.argument<ByteArray>("bytes")
        // Arrays over 50 MiB (52,428,800 bytes) are refused on the calling thread before any
        // decoding.
        if (bytes == null || bytes.size > 50 * 1024 * 1024) {
          return result.error("image", "Foto tidak valid.", null)
        }
        // The lambda builds a new stream over the same array on each call, because resize reads
        // the source more than once.
        process(result) { ByteArrayInputStream(bytes) }
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Returns false for other request codes so the caller can route them elsewhere. Returns true for
   * the picker code even when no pick is waiting, for example after detach has answered it.
   */
  fun activityResult(code: Int, status: Int, data: Intent?): Boolean {
    if (code != pickCode) return false
    val result = reply ?: return true
    reply = null
    val uri = data?.data
    // A cancelled pick or a missing URI is answered with null rather than an error.
    if (status != Activity.RESULT_OK || uri == null) {
      result.success(null)
      return true
    }
    // Each call opens a fresh stream from the content resolver, one for each of resize's reads. A
    // null stream throws, and process turns that into the image error.
    process(result) {
      activity.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Foto tidak dapat dibuka.")
    }
    return true
  }

  private fun process(
    result: MethodChannel.Result,
    open: () -> InputStream,
  ) {
    // Decoding runs off the UI thread, and every reply is posted back to it, where channel results
    // are answered.
    Thread {
      try {
        val bytes = resize(open)
        activity.runOnUiThread { result.success(bytes) }
      } catch (_: Exception) {
        activity.runOnUiThread { result.error("image", "Foto tidak dapat dibaca. Pilih foto lain.", null) }
      } catch (_: OutOfMemoryError) {
        activity.runOnUiThread { result.error("image", "Memori tidak cukup. Pilih foto lain.", null) }
      }
    }.start()
  }

  private fun resize(open: () -> InputStream): ByteArray {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass reads only the dimensions into bounds and decodes no pixels.
    open().use { BitmapFactory.decodeStream(it, null, bounds) }
    // Throws when the header cannot be read or the image exceeds 100 million pixels. toLong keeps,
    // say, 50,000 × 50,000 from overflowing Int.
    require(
      bounds.outWidth > 0 && bounds.outHeight > 0 &&
        bounds.outWidth.toLong() * bounds.outHeight <= 100_000_000,
    )
    var sample = 1
    // Doubles sample until the longer side over sample is at most 1024. For 4000×3000, 4000, 2000
    // and 1000 give sample 4, which decodes to about 1000×750.
    while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
    val source = open().use {
      BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
        inSampleSize = sample
        inPreferredConfig = Bitmap.Config.ARGB_8888
      })
    } ?: throw IllegalArgumentException()
    val orientation = try {
      open().use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
    } catch (_: Exception) { ExifInterface.ORIENTATION_NORMAL }
    val matrix = Matrix()
    when (orientation) {
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
      ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
      // Transpose is a 90° rotation followed by a horizontal mirror; transverse does the same with
      // 270°.
      ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
      ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
      ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
      ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
    }
    // With no orientation change, the decoded bitmap is used as is and no copy is made.
    val oriented = if (matrix.isIdentity) source else Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    val side = min(oriented.width, oriented.height)
    // Takes the centered square. For 1000×750, side is 750, the x offset is 125 and the y offset
    // is 0.
    val cropped = Bitmap.createBitmap(oriented, (oriented.width - side) / 2, (oriented.height - side) / 2, side, side)
    val output = Bitmap.createScaledBitmap(cropped, 256, 256, true)
    return ByteArrayOutputStream().also { output.compress(Bitmap.CompressFormat.PNG, 100, it) }
      .toByteArray().also {
        // Bitmaps may be shared between steps, so each is recycled once.
        listOf(output, cropped, oriented, source).distinct().forEach(Bitmap::recycle)
        // Throws when the PNG exceeds 300 KiB (307,200 bytes). The bitmaps are already recycled,
        // and process reports the image error.
        require(it.size <= 300 * 1024)
      }
  }

  /**
   * Answers an open pick with null so the Dart side is not left waiting. A later activityResult
   * then finds no reply.
   */
  fun detach() { reply?.success(null); reply = null }
}
