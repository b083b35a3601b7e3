/*
 * Reports to Flutter over the "eronest/network" channel whether the device's default network is
 * validated. Dart sends "listen" to register a default-network callback and "stop" to remove it.
 * Each callback event posts a check to the main thread, and that check sends "change" with a
 * boolean. A generation counter goes up on every detach, so checks posted for an earlier
 * registration drop themselves.
 */
package com.zaldevo.eronest

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

internal class NetworkSignals(context: Context) {
    private val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var generation = 0
    private var channel: MethodChannel? = null

    fun configure(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "eronest/network").apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "listen" -> {
                        result.success(listen())
                    }
                    "stop" -> {
                        detach()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    private fun publish() {
        val issued = generation
        handler.post {
            // A check queued before detach carries an old generation and is skipped, so no
            // "change" arrives after "stop" or after a new listen has replaced the callback.
            if (issued != generation || callback == null) return@post
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            channel?.invokeMethod(
                "change",
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            )
        }
    }

    private fun listen(): Boolean {
        // Removing any earlier callback first keeps at most one registered, so calling listen
        // twice does not double the events.
        detach()
        val next = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = publish()
            override fun onLost(network: Network) = publish()
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = publish()
        }
        try {
            manager.registerDefaultNetworkCallback(next)
            callback = next
            // Sends the current state once straight away, so Dart gets a first value without
            // waiting for a change.
            publish()
            return true
        } catch (_: Exception) {
            // If registration fails, callback stays null, so any check that is posted later does
            // nothing, and Dart is answered false.
            callback = null
            return false
        }
    }

    fun detach() {
        generation++
        callback?.let {
            try {
                manager.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        callback = null
        // Clears every pending post on this handler.
        handler.removeCallbacksAndMessages(null)
    }
}
