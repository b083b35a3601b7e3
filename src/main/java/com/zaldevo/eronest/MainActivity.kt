/*
 * The activity Android starts. It joins every class that serves the Flutter side to its channel
 * and forwards what only an activity receives: new intents, activity results, key events and
 * the resume and pause of the screen.
 */
package com.zaldevo.eronest

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val invitations = InvitationLinks()
    private var network: NetworkSignals? = null
    private var compass: DeviceCompass? = null
    private var photos: GpsPhotoTools? = null
    private var member: MemberTools? = null
    private var personalData: PersonalDataTools? = null
    private var googleAuth: NativeGoogleAuth? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        invitations.configure(messenger, intent)
        network = NetworkSignals(this).also { it.configure(messenger) }
        DeviceHealth.configure(this, messenger)
        compass = DeviceCompass(this).also { it.configure(messenger) }
        photos = GpsPhotoTools(this).also { it.configure(messenger) }
        member = MemberTools(this).also { MethodChannel(messenger, "eronest/member").setMethodCallHandler(it::handle) }
        personalData = PersonalDataTools(this).also {
            MethodChannel(messenger, "eronest/personal-data").setMethodCallHandler(it::handle)
        }
        googleAuth = NativeGoogleAuth(this).also { it.configure(messenger) }
        ApkUpdate.configure(this, messenger)
        NativePush.configure(this, messenger)
        MethodChannel(messenger, "eronest/navigation").setMethodCallHandler(::navigate)
        MethodChannel(messenger, "eronest/crash").setMethodCallHandler(::crash)
    }

    private fun navigate(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "open") return result.notImplemented()
        val url = call.argument<String>("url")
        if (!NavigationLinks.allowed(url)) return result.error("navigation", "Tautan navigasi tidak valid.", null)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            result.success(true)
        } catch (_: Exception) {
            result.error("navigation", "Aplikasi peta tidak tersedia.", null)
        }
    }

    private fun crash(call: MethodCall, result: MethodChannel.Result) {
        val action = when (call.method) {
            "status" -> return result.success(CrashMonitorService.view)
            "start" -> CrashMonitorService.START
            "stop" -> CrashMonitorService.STOP
            "cancel" -> CrashMonitorService.CANCEL
            "send" -> CrashMonitorService.SEND
            "simulate" -> CrashMonitorService.SIMULATE
            else -> return result.notImplemented()
        }
        val intent = Intent(this, CrashMonitorService::class.java).setAction(action)
        try {
            if (action == CrashMonitorService.START) {
                // The service accepts only the newest start, so an older one still queued is dropped.
                CrashMonitorService.launchEpoch += 1
                CrashMonitorService.launchPending = true
                intent.putExtra("origin", call.argument<String>("origin"))
                    .putExtra("id", call.argument<String>("id"))
                    .putExtra("token", call.argument<String>("token"))
                    .putExtra("workspace", call.argument<String>("workspace"))
                    .putExtra("remaining_ms", call.argument<Number>("remaining_ms")?.toLong() ?: 0L)
                    .putExtra("launch_epoch", CrashMonitorService.launchEpoch)
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent) else startService(intent)
            } else {
                startService(intent)
            }
            result.success(true)
        } catch (_: Exception) {
            CrashMonitorService.launchPending = false
            result.error("crash", "Layanan deteksi benturan belum dapat dijalankan.", null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        invitations.accept(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The first class that claims the request code answers it.
        if (member?.activityResult(requestCode, resultCode, data) == true ||
            photos?.activityResult(requestCode, resultCode, data) == true ||
            personalData?.activityResult(requestCode, resultCode, data) == true
        ) return
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        photos?.key(event) == true || super.dispatchKeyEvent(event)

    override fun onResume() {
        super.onResume()
        compass?.resume()
        ApkUpdate.resume()
    }

    override fun onPause() {
        compass?.pause()
        ApkUpdate.pause()
        photos?.pause()
        super.onPause()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        invitations.detach()
        network?.detach()
        compass?.detach()
        photos?.detach()
        member?.detach()
        personalData?.detach()
        googleAuth?.detach()
        NativePush.detach()
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
