package com.zaldevo.eronest

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.net.URL
import java.time.Duration
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The car-crash detection trial through eronest/crash, against the servers' stand-in. */
@RunWith(RobolectricTestRunner::class)
class CrashTrialTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val gps = app.getSystemService(LocationManager::class.java)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val id = "trial-" + UUID.randomUUID()
    private val token = UUID.randomUUID().toString().replace("-", "").repeat(2).take(43)
    private var service: ServiceController<CrashMonitorService>? = null
    private var started = 0

    @Before
    fun host() {
        StandIn.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(accelerometer).setMaximumRange(4 * SensorManager.GRAVITY_EARTH)
        shadowOf(sensors).addSensor(accelerometer)
    }

    private val flutter by lazy { launch().get().flutter }

    /** Calls eronest/crash, then lets the host run the service on what the activity started. */
    private fun crash(method: String, arguments: Any? = null): Any? {
        val answer = flutter.call("eronest/crash", method, arguments).value
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service = (service?.withIntent(intent) ?: Robolectric.buildService(CrashMonitorService::class.java, intent).create())
                .startCommand(0, ++started)
        }
        return answer
    }

    private fun start(origin: String = "https://localhost", token: String = this.token) = crash(
        "start", mapOf("origin" to origin, "id" to id, "token" to token, "workspace" to "Keluarga", "remaining_ms" to 600_000),
    )

    private fun status() = crash("status") as Map<*, *>

    private fun session(action: String? = null, token: String = this.token) = (URL("https://localhost/api/crash-sessions/$id" + (action?.let { "/$it" } ?: ""))
        .openConnection() as HttpsURLConnection).run {
        setRequestProperty("Authorization", "Crash $token")
        if (action != null) { requestMethod = "POST"; doOutput = true; outputStream.close() }
        JSONObject(inputStream.readBytes().decodeToString()).optJSONObject("candidate") ?: JSONObject()
    }

    /** Lets time pass on the device, a second a step, until [done] holds. */
    private fun until(done: () -> Boolean) {
        repeat(60) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
        }
        assertTrue("timed out: ${status()}", done())
    }

    private fun drive(speed: Float) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.2; longitude = 106.8; accuracy = 5f; this.speed = speed
            speedAccuracyMetersPerSecond = 1f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        Thread.sleep(50)
    }

    private fun impact(g: Float) {
        val now = SystemClock.elapsedRealtimeNanos()
        listOf(40, 20, 0).forEach { ago ->
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(now - ago * 1_000_000L).setValues(floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH)).build())
        }
    }

    @Test
    fun impactAfterDrivingIsUploadedAndCancelled() {
        start()
        until { status()["active"] == true }
        repeat(17) { drive(16f) }
        assertEquals("Memantau dugaan benturan mobil", status()["message"])
        impact(5f)
        drive(1f)
        drive(1f)
        until { status()["candidate_state"] == "pending" }
        val candidate = session()
        assertEquals(listOf("pending", -6.2, 106.8), listOf("state", "lat", "lng").map { candidate.get(it) })
        assertEquals(5.0, candidate.getDouble("peak_g"), 1e-3)
        crash("cancel")
        until { status()["candidate_state"] == "cancelled" }
        assertEquals("cancelled", session().getString("state"))
        crash("stop")
        until { shadowOf(service!!.get()).isStoppedBySelf }
        assertEquals(false, status()["active"])
    }

    @Test
    fun startRefusesStaleOrUnsafeRequests() {
        val arguments = mapOf("origin" to "https://localhost", "id" to id, "token" to token, "remaining_ms" to 60_000)
        flutter.call("eronest/crash", "start", arguments)
        val stale = shadowOf(app).nextStartedService
        flutter.call("eronest/crash", "start", arguments)
        shadowOf(app).clearStartedServices()
        val refused = listOf(stale) + listOf("http://localhost", "https://localhost/api").map { origin ->
            Intent(stale).putExtra("origin", origin).putExtra("launch_epoch", CrashMonitorService.launchEpoch)
        } + Intent(stale).putExtra("token", "kurang").putExtra("launch_epoch", CrashMonitorService.launchEpoch)
        refused.forEach { intent ->
            val service = Robolectric.buildService(CrashMonitorService::class.java, intent).create().startCommand(0, 1).get()
            until { shadowOf(service).isStoppedBySelf }
            assertEquals(false, status()["active"])
        }
        assertEquals(false, CrashMonitorService.launchPending)
    }

    @Test
    fun rejectedTokenEndsTheSession() {
        session(token = "x".repeat(43))
        start()
        until { shadowOf(service!!.get()).isStoppedBySelf }
        assertEquals("Sesi deteksi/lokasi berakhir", status()["message"])
    }

    @Test
    fun simulationCancelConflictAndSend() {
        start()
        crash("simulate")
        until { status()["candidate_state"] == "pending" }
        assertEquals(true, status()["simulated"])
        session("candidates/${session().getString("id")}/cancel")
        crash("cancel")
        until { status()["candidate_state"] == "cancelled" }
        assertEquals(false, status()["cancel_requested"])
        crash("simulate")
        until { status()["candidate_state"] == "pending" }
        crash("send")
        until { status()["candidate_state"] == "test_finished" }
        assertEquals("test_finished", session().getString("state"))
    }
}
