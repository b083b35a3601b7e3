/*
 * Streams a compass heading to Flutter over the eronest/compass event channel and answers an
 * availability query on eronest/compass-status. The sensor listener is registered only while the
 * activity is resumed, a Flutter listener is subscribed and a sensor exists. resume and onListen
 * call start, while pause and onCancel unregister. Each sensor event becomes a heading in degrees,
 * remapped for the current display rotation and throttled to one emission per 100 ms of
 * elapsedRealtime.
 */
package com.zaldevo.eronest

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import android.view.Surface
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class DeviceCompass(
    private val activity: Activity
) : SensorEventListener, EventChannel.StreamHandler {
    private val manager = activity.getSystemService(Activity.SENSOR_SERVICE) as SensorManager
    // Prefer the rotation-vector sensor and fall back to the geomagnetic
    // rotation vector when it is missing.
    private val sensor = (
        manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: manager.getDefaultSensor(
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
        )
    )
    /**
     * onListen sets this and onCancel or detach clear it; start and onSensorChanged do nothing
     * without it.
     */
    private var sink: EventChannel.EventSink? = null
    private var lastEmission = 0L
    private val matrix = FloatArray(9)
    private val adjusted = FloatArray(9)
    private val orientation = FloatArray(3)
    private var resumed = false
    private var registered = false

    fun configure(messenger: BinaryMessenger) {
        EventChannel(messenger, "eronest/compass").setStreamHandler(this)
        MethodChannel(messenger, "eronest/compass-status")
            .setMethodCallHandler { call, result ->
                if (call.method != "available") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                result.success(
                    mapOf(
                        "available" to (sensor != null),
                        "gyroscope" to
                            (manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
                    )
                )
            }
    }

    private fun start() {
        if (!resumed || sink == null || registered || sensor == null) return
        // Zeroing lastEmission lets the first event after registration pass the 100 ms throttle.
        lastEmission = 0L
        registered =
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        if (!registered) {
            sink?.error("unavailable", "Kompas perangkat tidak tersedia.", null)
        }
    }

    fun resume() {
        resumed = true
        start()
    }

    fun pause() {
        resumed = false
        // The sink is kept, so a later resume re-registers without Flutter subscribing again.
        manager.unregisterListener(this)
        registered = false
    }

    fun detach() {
        pause()
        sink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
        if (sensor == null) {
            events.error("unavailable", "HP ini tidak memiliki sensor arah yang didukung.", null)
            return
        }
        start()
    }

    override fun onCancel(arguments: Any?) {
        manager.unregisterListener(this)
        registered = false
        // With the sink cleared, resume alone does not register again; a new onListen is needed.
        sink = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val monotonicTime = SystemClock.elapsedRealtime()
        if (!resumed || sink == null || monotonicTime - lastEmission < 100L) return
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.rotation ?: Surface.ROTATION_0
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.rotation
        }
        // Axis pairs for remapCoordinateSystem that map the device frame onto the screen frame, so
        // the heading follows the displayed orientation.
        val axes = when (rotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        // A failed remap returns before lastEmission is updated, so the next event is tried at
        // once.
        if (!SensorManager.remapCoordinateSystem(matrix, axes.first, axes.second, adjusted)) return
        SensorManager.getOrientation(adjusted, orientation)
        // getOrientation gives azimuth in radians from -π to π; e.g. -π/2 becomes -90, adding 360
        // gives 270, and % 360 keeps the result from 0 up to under 360.
        val heading = (Math.toDegrees(orientation[0].toDouble()) + 360) % 360
        if (!heading.isFinite()) return
        lastEmission = monotonicTime
        sink?.success(
            mapOf(
                "heading" to heading,
                "accuracy" to event.accuracy,
                "sensor" to if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
                    "rotation_vector"
                } else {
                    "geomagnetic_rotation_vector"
                }
            )
        )
    }

    /**
     * Accuracy is sent with each heading rather than tracked here.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
