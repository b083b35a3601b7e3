/*
 * Stand-in for the Flutter embedding's EventChannel: the Flutter side starts and ends the stream
 * with "listen" and "cancel", and each event reaches it as a message on the channel.
 */
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartExecutor

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        val sink = object : EventSink {
            override fun success(event: Any?) = messenger.send(name, event)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                messenger.send(name, DartExecutor.Error(errorCode, errorMessage, errorDetails))
        }
        messenger.setMessageHandler(name, handler?.let { target ->
            { call, result ->
                when (call.method) {
                    "listen" -> { target.onListen(call.arguments, sink); result.success(null) }
                    "cancel" -> { target.onCancel(call.arguments); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        })
    }
}
