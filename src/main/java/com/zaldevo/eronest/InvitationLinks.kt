/*
 * Keeps the latest invitation code taken from a VIEW intent and hands it to Dart over a method
 * channel. configure installs the "take" handler and reads the launch intent without emitting, so
 * Dart has to pull it. Later intents passed to accept are also pushed as "received". take does not
 * clear pending, so repeated takes within 30 minutes return the same map.
 */
package com.zaldevo.eronest

import android.content.Intent
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class InvitationLinks {
    private var channel: MethodChannel? = null
    private var pending: Map<String, Any>? = null
    private var receivedAt = 0L
    /**
     * Grows with each accepted link, so Dart can tell two arrivals of the same code apart by id.
     */
    private var revision = 0

    fun configure(messenger: BinaryMessenger, intent: Intent?) {
        channel = MethodChannel(messenger, "eronest/invitation").also { channel ->
            channel.setMethodCallHandler { call, result ->
                if (call.method == "take") {
                    // Invitations older than 30 minutes are discarded.
                    if (SystemClock.elapsedRealtime() - receivedAt > 30 * 60 * 1_000) {
                        pending = null
                    }
                    result.success(pending)
                } else {
                    result.notImplemented()
                }
            }
        }
        // No emit here, since Dart may not be listening yet at launch.
        accept(intent, emit = false)
    }

    fun accept(intent: Intent?, emit: Boolean = true) {
        if (intent?.action != Intent.ACTION_VIEW) {
            return
        }

        val code = InvitationLinkRules.code(intent.dataString) ?: return
        revision += 1
        pending = mapOf("id" to revision, "code" to code)
        receivedAt = SystemClock.elapsedRealtime()
        // With the data cleared, the same intent passed in again yields no code and is ignored.
        intent.data = null
        if (emit) {
            channel?.invokeMethod("received", pending)
        }
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        pending = null
    }
}
