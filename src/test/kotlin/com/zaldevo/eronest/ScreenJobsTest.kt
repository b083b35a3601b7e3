/*
 * Drives MainActivity under Robolectric one job at a time, each reachable without the server. Each
 * test launches the activity, makes calls through its flutter object as the Dart side would, and
 * checks three things: the reply, the messages the app sends back to Dart, and what Robolectric's
 * shadows record, such as started activities and registered listeners. Reading a channel with
 * received takes its queued messages, so a later read sees only what arrived since. The network
 * test relies on this, because its second check no longer finds the first false.
 */
package com.zaldevo.eronest

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import io.flutter.plugin.common.MethodCall
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor

/** The jobs that need no server, each through MainActivity and the Flutter stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The code travels in the fragment after join=, and the links accepted below carry twelve hex
     * characters.
     */
    private fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.invitation.example/join#join=$code"))

    /**
     * This suits channels where the app invokes Dart methods; the compass channel sends bare maps
     * and is read with received directly.
     */
    private fun calls(activity: MainActivity, channel: String) = activity.flutter.received(channel).map { it as MethodCall }

    @Test
    fun invitationLinkAtLaunchAndAsNewIntent() {
        // The launch link comes back to take with id 1 and upper-cased, so abcdef012345 reads
        // ABCDEF012345.
        val controller = launch(link("abcdef012345"))
        val flutter = controller.get().flutter
        assertEquals(mapOf("id" to 1, "code" to "ABCDEF012345"), flutter.call("eronest/invitation", "take").value)
        // A link that arrives while the activity runs is pushed to Dart as received, with the next
        // id, 2.
        controller.newIntent(link("0123456789ab"))
        val received = calls(controller.get(), "eronest/invitation").single()
        assertEquals("received", received.method)
        assertEquals(mapOf("id" to 2, "code" to "0123456789AB"), received.arguments)
        // A ten-character code is not accepted: nothing is sent, and take still returns the last
        // accepted code.
        controller.newIntent(link("0123456789"))
        assertTrue(flutter.received("eronest/invitation").isEmpty())
        assertEquals("0123456789AB", (flutter.call("eronest/invitation", "take").value as Map<*, *>)["code"])
    }

    @Test
    fun networkChangesUntilStop() {
        val activity = launch().get()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // listen answers true, and the first message carries false, since the test network has no
        // validated capability yet.
        assertEquals(true, activity.flutter.call("eronest/network", "listen").value)
        idle()
        assertEquals(listOf(false), calls(activity, "eronest/network").map { it.arguments })
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capability is set on the shadow and then handed by hand to the app's single
        // registered callback; it reaches Dart as change with true.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, validated)
        val callback = shadowOf(manager).networkCallbacks.single()
        callback.onCapabilitiesChanged(manager.activeNetwork!!, validated)
        idle()
        assertEquals(setOf("change" to true), calls(activity, "eronest/network").map { it.method to it.arguments }.toSet())
        // After stop the callback is unregistered, so a loss fired on the old callback object
        // sends nothing.
        activity.flutter.call("eronest/network", "stop")
        callback.onLost(manager.activeNetwork!!)
        idle()
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
        assertTrue(calls(activity, "eronest/network").isEmpty())
    }

    @Test
    fun deviceHealthReadsStateAndOpensSettings() {
        // Only fine location is granted, before launch, so read reports precise true and
        // approximate false; with both providers off, location_services is false.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch().get()
        val location = activity.getSystemService(LocationManager::class.java)
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val health = activity.flutter.call("eronest/health", "read").value as Map<*, *>
        assertEquals(false, health["location_services"])
        assertEquals(true, health["precise"])
        assertEquals(false, health["approximate"])
        assertEquals("1.0.0", health["app_version"])
        assertEquals(35, health["sdk"])
        mapOf(
            "location" to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            "battery" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "camera" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        ).forEach { (kind, action) ->
            assertEquals(true, activity.flutter.call("eronest/health", "settings", mapOf("kind" to kind)).value)
            // Each settings call starts one activity, taken from the shadow's record in order;
            // camera opens this app's details page, named by a package: URI.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action, started.action)
            if (kind == "camera") assertEquals(Uri.parse("package:com.zaldevo.eronest"), started.data)
        }
    }

    @Test
    fun compassEmitsHeadingsOnlyWhileResumed() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // Only a rotation vector sensor is added, so the status call reports available with no
        // gyroscope.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val controller = launch()
        val flutter = controller.get().flutter
        assertEquals(mapOf("available" to true, "gyroscope" to false), flutter.call("eronest/compass-status", "available").value)
        flutter.call("eronest/compass", "listen")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A quarter turn about the vertical axis.
        val event = SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, 0.7071068f, 0.7071068f)).build()
        shadowOf(sensors).sendSensorEventToListeners(event)
        val heading = (flutter.received("eronest/compass").single() as Map<*, *>)["heading"] as Double
        assertTrue(heading in 0.0..360.0)
        // The values x, y, z, w = 0, 0, sin 45°, cos 45° turn the device 90° about z, giving an
        // azimuth of -90°; the check wants it wrapped into 0..360, so 270 within half a degree.
        assertEquals(270.0, heading, 0.5)
        // After pause, the same event gives no message.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(sensors).sendSensorEventToListeners(event)
        assertTrue(flutter.received("eronest/compass").isEmpty())
    }

    @Test
    fun volumeKeysAsShutter() {
        val activity = launch().get()
        val flutter = activity.flutter
        flutter.call("eronest/gps_photo", "volumeMode", mapOf("mode" to "shutter", "enabled" to true))
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        // The down, its auto-repeat and the up all report handled, yet only the first down reaches
        // Dart, with direction 1 for volume up.
        assertTrue(activity.dispatchKeyEvent(down))
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 1L, 1)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(listOf(mapOf("direction" to 1)), calls(activity, "eronest/gps_photo").map { it.arguments })
        flutter.call("eronest/gps_photo", "volumeMode", mapOf("mode" to "system", "enabled" to true))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(flutter.received("eronest/gps_photo").isEmpty())
        assertEquals(true, flutter.call("eronest/gps_photo", "shutterSound").value)
    }

    @Test
    fun shareInvitationText() {
        val activity = launch().get()
        // The text goes into a send intent inside a chooser; a call without text fails with code
        // share.
        assertEquals(true, activity.flutter.call("eronest/member", "shareText", mapOf("text" to "Kode: ABC")).value)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Kode: ABC", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("share", activity.flutter.call("eronest/member", "shareText", emptyMap<String, Any>()).error?.code)
    }

    @Test
    fun personalDataExportWritesTheExactBytes() {
        // Registers TestFiles under the documents authority, so the content URI the picker returns
        // resolves to it.
        val files = Robolectric.setupContentProvider(TestFiles::class.java, "documents")
        val activity = launch().get()
        val json = """{"format":"eronest.personal-data.v1","nama":"Sari"}"""
        val name = "eronest-data-0123abcd-0000-4000-8000-00000000abcd.json"
        // A file name that is not in the expected export form is refused with invalid and opens no
        // picker.
        assertEquals("invalid", activity.flutter.call("eronest/personal-data", "save", mapOf("json" to json, "filename" to "data.json")).error?.code)
        // The reply is awaited only after RESULT_OK and the target URI reach the activity; it
        // gives true, and the file behind that URI then holds exactly the JSON.
        val reply = activity.flutter.call("eronest/personal-data", "save", mapOf("json" to json, "filename" to name))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals(name, picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://documents/export")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        assertEquals(true, reply.await().value)
        assertEquals(json, files.file(target).readText())
    }

    @Test
    fun navigationOpensOnlyAllowedMapsLinks() {
        val activity = launch().get()
        // Only this Google Maps host is accepted; the same link on another host fails with code
        // navigation and starts nothing.
        val url = "https://www.google.com/maps/dir/?api=1&destination=-6.2,106.8&travelmode=driving"
        assertEquals(true, activity.flutter.call("eronest/navigation", "open", mapOf("url" to url)).value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(url), view.action to view.data)
        val other = url.replace("www.google.com", "maps.example.com")
        assertEquals("navigation", activity.flutter.call("eronest/navigation", "open", mapOf("url" to other)).error?.code)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
