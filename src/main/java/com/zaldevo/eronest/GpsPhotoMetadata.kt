/*
 * Holds one GPS capture record, built and checked from a loosely typed map, and turns coordinates
 * into the EXIF degrees/minutes/seconds rational string that GpsPhotoJpeg writes.
 */
package com.zaldevo.eronest

import kotlin.math.abs
import kotlin.math.round

data class GpsPhotoMetadata(
    val id: String,
    val lat: Double,
    val lng: Double,
    val accuracy: Double,
    val captured: Long,
    val observed: Long
) {
    companion object {
        fun parse(value: Map<String, Any?>?, now: Long = System.currentTimeMillis()): GpsPhotoMetadata {
            require(value != null)
            // Any Number type is accepted, but a missing, non-numeric or non-finite value throws.
            fun number(key: String) = (value[key] as? Number)?.toDouble()
                ?.also { require(it.isFinite()) } ?: throw IllegalArgumentException()
            // A missing id becomes an empty string, which then fails the 32-character lowercase
            // hex check.
            val id = value["capture_id"] as? String ?: ""
            val result = GpsPhotoMetadata(
                id, number("lat"), number("lng"), number("accuracy"),
                number("captured_at").toLong(), number("observed_at").toLong()
            )
            require(id.matches(Regex("^[a-f0-9]{32}$")) &&
                result.lat in -90.0..90.0 && result.lng in -180.0..180.0 &&
                result.accuracy in 0.0..20_000.0)
            // Capture must be recent relative to now, and close to the location observation
            val age = now - result.captured
            // Capture may be up to 5 s ahead of now and at most 600000 ms old; the location may
            // have been observed up to 300000 ms before capture or 5 s after it.
            require(age in -5_000 until 600_001 &&
                result.captured - result.observed in -5_000 until 300_001)
            return result
        }

        // Degrees, minutes and seconds as EXIF rationals
        fun rational(value: Double): String {
            val absolute = abs(value)
            val degrees = absolute.toInt()
            val minutesFull = (absolute - degrees) * 60
            val minutes = minutesFull.toInt()
            // Seconds are kept in millionths; for example, 12.5 gives 12 degrees, minutesFull
            // 30.0, 30 minutes and 0 seconds, so "12/1,30/1,0/1000000".
            val seconds = round((minutesFull - minutes) * 60 * 1_000_000).toLong()
            return "$degrees/1,$minutes/1,$seconds/1000000"
        }
    }
}
