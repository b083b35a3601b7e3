package com.zaldevo.eronest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, without a device. */
class RulesTest {
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun gpsPhotoMetadataWindows() {
        val now = 1_700_000_000_000
        fun parse(captured: Long, observed: Long = captured, changes: Map<String, Any?> = emptyMap()) = GpsPhotoMetadata.parse(
            mapOf("capture_id" to "0123456789abcdef0123456789abcdef", "lat" to -6.2, "lng" to 106.8, "accuracy" to 5,
                "captured_at" to captured, "observed_at" to observed) + changes, now)
        assertEquals(-6.2, parse(now - 600_000).lat, 0.0)
        parse(now + 5_000)
        parse(now, now - 300_000)
        parse(now, now + 5_000)
        fails { parse(now - 600_001) }
        fails { parse(now + 5_001) }
        fails { parse(now, now - 300_001) }
        fails { parse(now, now + 5_001) }
        listOf("capture_id" to "0123456789ABCDEF0123456789ABCDEF", "lat" to 90.5, "lng" to -180.5, "accuracy" to 20_001,
            "lat" to Double.NaN, "lng" to null).forEach { fails { parse(now, changes = mapOf(it)) } }
        assertEquals("37/1,46/1,29640000/1000000", GpsPhotoMetadata.rational(37.7749))
        assertEquals(GpsPhotoMetadata.rational(122.4194), GpsPhotoMetadata.rational(-122.4194))
    }

    @Test
    fun invitationLinkRules() {
        assertEquals("ABCDEF012345", InvitationLinkRules.code("https://app.invitation.example/join#join=abcDEF012345"))
        listOf(
            null, "https://app.invitation.example/join#join=abcdef01234", "https://app.invitation.example/join#join=abcdef0123456",
            "http://app.invitation.example/join#join=abcdef012345", "https://evil.example/join#join=abcdef012345",
            "https://app.invitation.example/join#join=abcdeg012345", "https://app.invitation.example/join?join=abcdef012345",
        ).forEach { assertNull(it, InvitationLinkRules.code(it)) }
    }

    @Test
    fun navigationLinks() {
        val base = "https://www.google.com/maps/dir/?"
        listOf("driving", "two-wheeler", "walking").forEach {
            assertTrue(NavigationLinks.allowed("${base}api=1&destination=-6.2%2C106.8&travelmode=$it"))
        }
        assertTrue(NavigationLinks.allowed("${base}travelmode=walking&destination=90,-180&api=1"))
        listOf(
            "${base}api=1&destination=-6.2,106.8&travelmode=bicycling", "${base}api=1&destination=-6.2,106.8",
            "${base}api=1&api=1&destination=-6.2,106.8", "${base}api=1&destination=-6.2,106.8&travelmode=driving&x=1",
            "${base}api=2&destination=-6.2,106.8&travelmode=driving", "${base}api=1&destination=91,106.8&travelmode=driving",
            "${base}api=1&destination=-6.2,-181&travelmode=driving", "${base}api=1&destination=NaN,1&travelmode=driving",
            "${base}api=1&destination=-6.2,106.8,3&travelmode=driving", "${base}api=1&destination&travelmode=driving",
            "https://www.google.com:444/maps/dir/?api=1&destination=1,1&travelmode=driving",
            "https://www.google.com/maps/dir/?api=1&destination=1,1&travelmode=driving#x",
            "http://www.google.com/maps/dir/?api=1&destination=1,1&travelmode=driving",
            "https://www.google.com/maps/?api=1&destination=1,1&travelmode=driving", "https://www.google.com/maps/dir/", null,
        ).forEach { assertFalse(it, NavigationLinks.allowed(it)) }
    }

    private val hash = "ab".repeat(32)
    private fun metadata(size: Long = 2_000_000, sha256: String = hash, signer: String = UpdateRules.signer,
        pkg: String = "com.zaldevo.eronest", minSdk: Int = 24, abi: String = "arm64-v8a", code: Long = 7) =
        UpdateRules.metadata("1.2.30", "${UpdateRules.origin}/download/eronest-pilot-1.2.30-arm64-debug.apk",
            code, size, sha256, signer, pkg, minSdk, abi)

    @Test
    fun updateRules() {
        val url = { version: String -> "https://app.pilot-updates.example/download/eronest-pilot-$version-arm64-debug.apk" }
        assertTrue(UpdateRules.url("0.10.9999", url("0.10.9999")))
        listOf("01.2.3", "1.2", "1.2.3.4", "10000.0.0", "1.2.x").forEach { assertFalse(it, UpdateRules.url(it, url(it))) }
        assertFalse(UpdateRules.url("1.2.3", url("1.2.4")))
        assertFalse(UpdateRules.url("1.2.3", url("1.2.3").replace("https", "http")))
        assertTrue(metadata())
        listOf(metadata(size = 999_999), metadata(size = 200_000_001), metadata(sha256 = hash.uppercase()),
            metadata(signer = hash), metadata(pkg = "com.other"), metadata(minSdk = 23), metadata(abi = "x86_64"),
            metadata(code = 0)).forEach { assertFalse(it) }
        assertTrue(metadata(size = 1_000_000) && metadata(size = 200_000_000))
        val one = setOf(UpdateRules.signer)
        assertTrue(UpdateRules.certificates(one, one))
        assertFalse(UpdateRules.certificates(setOf(hash), setOf(hash)))
        assertFalse(UpdateRules.certificates(one, one + hash))
        assertFalse(UpdateRules.certificates(one, emptySet()))
    }

    @Test
    fun copyVerifiedOutcomes() {
        val bytes = ByteArray(200_000) { it.toByte() }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun copy(size: Long = bytes.size.toLong(), hash: String = sha256, active: () -> Boolean = { true }): Pair<ByteArray, String?> {
            val out = ByteArrayOutputStream()
            var progress = 0L
            val error = runCatching {
                UpdateRules.copyVerified(ByteArrayInputStream(bytes), out, size, hash, active) { progress = it }
            }.exceptionOrNull()?.message
            if (error == null) assertEquals(size, progress)
            return out.toByteArray() to error
        }
        copy().let { (out, error) -> assertNull(error); assertArrayEquals(bytes, out) }
        assertEquals("size", copy(size = bytes.size + 1L).second)
        assertEquals(65_536, copy(size = 65_537).first.size)
        assertEquals("size", copy(size = 65_537).second)
        assertEquals("checksum", copy(hash = "0".repeat(64)).second)
        var reads = 0
        assertEquals("cancelled", copy(active = { reads++ < 2 }).second)
    }

    private fun fix(time: Long, speed: Double, accuracy: Double = 5.0) = CarImpactDetector.Fix(time, speed, -6.2, 106.8, accuracy)

    /** A detector that has seen 6 fast fixes spanning 30 s, the last at 30 s. */
    private fun armed(fixes: Int = 6, span: Long = 30_000) = CarImpactDetector().apply {
        repeat(fixes) { assertNull(location(fix(it * span / (fixes - 1), 16.0), 1.0)) }
    }

    private fun CarImpactDetector.pulse(at: Long, g: Double = 4.0, lasting: Long = 40) {
        (at..at + lasting step 20).forEach { acceleration(it, g) }
    }

    /** Two slow fixes [hold] ms apart, after which a candidate may come. */
    private fun CarImpactDetector.halt(at: Long, hold: Long = 1_000): CarImpactDetector.Candidate? {
        assertNull(location(fix(at, 1.0), 1.0))
        return location(fix(at + hold, 1.0), 1.0)
    }

    @Test
    fun carImpactNeedsDrivingAPulseAndASlowDown() {
        val candidate = armed().run { pulse(31_000, g = 4.5); halt(32_000) }!!
        assertEquals(4.5 to 16.0, candidate.peakG to candidate.speedBefore)
        assertNull(armed(fixes = 5).run { pulse(31_000); halt(32_000) })
        assertNull(armed(span = 25_000).run { pulse(26_000); halt(27_000) })
        assertNull(armed().run { pulse(31_000, g = 3.4); halt(32_000) })
        assertNull(armed().run { pulse(31_000, lasting = 20); halt(32_000) })
        assertNull(armed().run { pulse(39_000); halt(40_000) })
        assertNull(armed().run { pulse(31_000); halt(32_000, hold = 999) })
        assertNull(armed().run { pulse(31_000); halt(46_100) })
    }

    @Test
    fun carImpactBlockers() {
        assertNull(armed().run { acceleration(31_000, 0.2); acceleration(31_060, 0.2); pulse(31_100); halt(32_000) })
        assertNotNull(armed().run { acceleration(31_000, 0.2); acceleration(31_040, 0.2); pulse(31_100); halt(32_000) })
        assertNull(armed().run { gyro(31_000, 9.0); pulse(31_100); halt(32_000) })
        assertNull(armed().run { location(fix(31_000, 16.0, accuracy = 31.0), 1.0); pulse(31_500); halt(32_000) })
        assertNull(armed().run { location(fix(31_000, 16.0), 3.5); pulse(31_500); halt(32_000) })
        val cooled = armed().apply { pulse(31_000); assertNotNull(halt(32_000)) }
        (0..5).forEach { cooled.location(fix(40_000L + it * 6_000, 16.0), 1.0) }
        assertNull(cooled.run { pulse(71_000); halt(72_000) })
        assertEquals("Dugaan benturan — perlu konfirmasi", cooled.stage)
    }
}
