/*
 * Flags a possible car crash from GPS fixes, acceleration magnitudes and gyro rates that the
 * caller feeds in. location arms the detector after a sustained run of fast fixes. While it is
 * armed, acceleration latches an impact on a long enough strong pulse, unless free fall or fast
 * rotation masks it. Later fixes must then show a held near stop well below the earlier speed
 * before a Candidate is returned. All state lives in unsynchronised fields, and stage holds a
 * status text.
 */
package com.zaldevo.eronest

import java.util.ArrayDeque
import kotlin.math.max

/**
 * Conservative post-impact estimator. A single GPS speed step is deliberately
 * ignored; the caller must have seen a sustained car-speed context and the phone
 * must then slow down to a near stop.
 */
class CarImpactDetector {
    data class Fix(
        val time: Long,
        val speed: Double,
        val lat: Double,
        val lng: Double,
        val accuracy: Double
    )

    data class Candidate(
        val peakG: Double,
        val speedBefore: Double,
        val fix: Fix
    )

    /**
     * Recent fixes at speed 11.2 or more, oldest first, spanning at most 45 000; any slower fix or
     * a gap over 8 000 clears it.
     */
    private val driving = ArrayDeque<Fix>()
    private var lastFast: Fix? = null
    private var armedUntil = 0L
    private var cooldownUntil = 0L
    private var freefallStart = 0L
    private var freefallUntil = 0L
    private var highRotationUntil = 0L
    private var pulseStart = 0L
    private var pulseLast = 0L
    private var peak = 0.0
    private var impactTime = 0L
    private var before = 0.0
    private var slowingSince = 0L
    var stage = "Menunggu bukti perjalanan mobil"
        private set

    fun gyro(now: Long, radiansPerSecond: Double) {
        if (!radiansPerSecond.isFinite()) return
        // Rotation above 8.0 rad/s masks impact detection for the next 1000, so spinning the phone
        // is not read as a crash.
        if (radiansPerSecond > 8.0) highRotationUntil = now + 1000
    }

    fun acceleration(now: Long, magnitudeG: Double) {
        if (!magnitudeG.isFinite() || magnitudeG < 0.0 || magnitudeG > 100.0) return
        if (magnitudeG < 0.35) {
            if (freefallStart == 0L) freefallStart = now
            // Free fall means readings below 0.35 g for at least 60 in a row; it then blocks
            // pulses until 1000 after the latest such reading.
            if (now - freefallStart >= 60) freefallUntil = now + 1000
        } else {
            freefallStart = 0L
        }

        // Once an impact is latched, further pulses are ignored until location resolves it or lets
        // it expire.
        if (now < cooldownUntil || impactTime != 0L) return
        if (now > armedUntil || now < freefallUntil || now < highRotationUntil) {
            pulseStart = 0L
            peak = 0.0
            return
        }

        if (magnitudeG >= 3.5) {
            // Readings of 3.5 g or more join one pulse while gaps stay within 80; e.g. readings at
            // 0, 20 and 45 latch an impact at 45, since 45 - 0 ≥ 40.
            if (pulseStart == 0L || now - pulseLast > 80) {
                pulseStart = now
                peak = magnitudeG
            }
            pulseLast = now
            peak = max(peak, magnitudeG)
            if (now - pulseStart >= 40) {
                impactTime = now
                before = lastFast?.speed ?: 0.0
                slowingSince = 0L
                stage = "Memeriksa gerakan setelah benturan"
            }
        } else {
            pulseStart = 0L
            peak = 0.0
        }
    }

    fun location(fix: Fix, speedAccuracy: Double): Candidate? {
        val now = fix.time
        if (fix.speed !in 0.0..100.0 || fix.accuracy !in 0.0..30.0 || speedAccuracy !in 0.0..3.0 ||
            fix.lat !in -90.0..90.0 || fix.lng !in -180.0..180.0) {
            driving.clear()
            armedUntil = 0L
            stage = "GPS belum cukup akurat"
            return null
        }
        // Fixes not newer than the last stored fast fix are dropped before any impact check.
        if ((driving.peekLast()?.time ?: Long.MIN_VALUE) >= now) return null

        if (impactTime != 0L) {
            if (now - impactTime > 15_000) {
                impactTime = 0L
                pulseStart = 0L
                peak = 0.0
                slowingSince = 0L
                stage = "Benturan tidak memenuhi pemeriksaan perjalanan"
            } else {
                // Example: with before at 20, a fix at speed 2 gives a drop of 18 ≥ 8; a second
                // such fix 1 000 later yields the Candidate.
                if (fix.speed <= 3.0 && before - fix.speed >= 8.0) {
                    if (slowingSince == 0L) slowingSince = now
                    if (now - slowingSince >= 1_000) {
                        val candidate = Candidate(peak, before, fix)
                        reset()
                        // reset leaves cooldownUntil alone, so this 120 000 pause outlasts it.
                        cooldownUntil = now + 120_000
                        stage = "Dugaan benturan — perlu konfirmasi"
                        return candidate
                    }
                } else slowingSince = 0L
            }
        }

        if (fix.speed >= 11.2) {
            if (now - (driving.peekLast()?.time ?: now) > 8_000) driving.clear()
            driving.addLast(fix)
            while (now - (driving.peekFirst()?.time ?: now) > 45_000) driving.removeFirst()
            lastFast = fix
            val start = driving.peekFirst()?.time ?: now
            // Arming needs at least 6 fixes across 30 000; each further fast fix pushes armedUntil
            // to 8 000 past itself.
            if (driving.size >= 6 && now - start >= 30_000) {
                armedUntil = now + 8_000
                if (impactTime == 0L && now >= cooldownUntil) stage = "Memantau dugaan benturan mobil"
            }
        } else {
            driving.clear()
        }
        return null
    }

    fun reset() {
        driving.clear()
        lastFast = null
        armedUntil = 0L
        pulseStart = 0L
        pulseLast = 0L
        peak = 0.0
        impactTime = 0L
        before = 0.0
        slowingSince = 0L
        freefallStart = 0L
        freefallUntil = 0L
        highRotationUntil = 0L
        stage = "Menunggu bukti perjalanan mobil"
    }
}
