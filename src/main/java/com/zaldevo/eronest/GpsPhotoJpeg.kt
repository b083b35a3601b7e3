/*
 * Re-encodes supplied image bytes as a JPEG in the app cache directory and writes GPS position,
 * timestamps and a JSON user comment into its EXIF tags from a GpsPhotoMetadata. encode checks the
 * input, reads only the image bounds to reject large images before a full decode, compresses the
 * bitmap to the temp file, then reopens that file with ExifInterface to add the tags. Any failure
 * once the temp file exists deletes it and rethrows, so a caller only receives a finished file.
 */
package com.zaldevo.eronest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

object GpsPhotoJpeg {
    @Throws(IOException::class, JSONException::class)
    fun encode(context: Context, bytes: ByteArray, meta: GpsPhotoMetadata, quality: Int): File {
        // Input over 16 MiB, or a quality other than the three listed values, throws
        // IllegalArgumentException.
        require(bytes.size <= 16 * 1024 * 1024 && quality in listOf(80, 88, 95))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Either side outside 1..1920 is rejected before any pixel memory is allocated.
        require(bounds.outWidth in 1..1920 && bounds.outHeight in 1..1920)
        val output = File.createTempFile("eronest-gps-", ".jpg", context.cacheDir)
        try {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException()
            try {
                output.outputStream().use { stream ->
                    require(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream))
                }
            } finally {
                // Recycling in finally frees the pixel memory even when compress or the stream
                // fails.
                bitmap.recycle()
            }
            // The tags are added after compression because Bitmap.compress writes none;
            // saveAttributes then rewrites the file in place.
            ExifInterface(output.absolutePath).run {
                setAttribute(ExifInterface.TAG_GPS_LATITUDE, GpsPhotoMetadata.rational(meta.lat))
                // rational writes only the absolute value, so the sign goes into the ref tag: for
                // example, -33.9 becomes "S".
                setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (meta.lat < 0) "S" else "N")
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GpsPhotoMetadata.rational(meta.lng))
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (meta.lng < 0) "W" else "E")
                val local = TimeZone.getDefault()
                val utc = TimeZone.getTimeZone("UTC")
                // The camera date tags use device local time, while the GPS date and time tags
                // below use UTC.
                setAttribute(ExifInterface.TAG_DATETIME, meta.stamp("yyyy:MM:dd HH:mm:ss", local))
                setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, meta.stamp("yyyy:MM:dd HH:mm:ss", local))
                setAttribute(ExifInterface.TAG_GPS_DATESTAMP, meta.stamp("yyyy:MM:dd", utc))
                setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, meta.stamp("HH:mm:ss", utc))
                setAttribute(ExifInterface.TAG_SOFTWARE, "Eronest GPS Photo 1")
                setAttribute(ExifInterface.TAG_USER_COMMENT, "ERONEST-GPS:" + JSONObject()
                    .put("schema", 1).put("capture_id", meta.id).put("lat", meta.lat)
                    .put("lng", meta.lng).put("accuracy", meta.accuracy)
                    .put("captured_at", meta.captured).put("observed_at", meta.observed)
                    .put("offset_minutes", local.getOffset(meta.captured) / 60000))
                saveAttributes()
            }
            return output
        } catch (error: Throwable) {
            // Covers IO, JSON and validation errors alike, so no partial file is left in the
            // cache.
            output.delete()
            throw error
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale; a new formatter is built on
     * each call.
     */
    private fun GpsPhotoMetadata.stamp(pattern: String, zone: TimeZone) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.format(Date(captured))
}
