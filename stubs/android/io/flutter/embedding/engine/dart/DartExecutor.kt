/*
 * Stand-in for the Flutter engine's DartExecutor. No Dart code runs here: it is the in-process
 * messenger, and its Flutter-side members (call, received) let a caller play the Flutter screens.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    /** An error as the Flutter side sees it, from a call's answer or an event stream. */
    data class Error(val code: String, val message: String?, val details: Any?)

    /** The answer to one call from the Flutter side; done stays false until it comes. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
            private set
        @Volatile var value: Any? = null
            private set
        @Volatile var error: Error? = null
            private set
        @Volatile var notImplemented = false
            private set

        private fun answer(block: () -> Unit) {
            // Flutter, too, refuses a second answer to one call.
            check(!done) { "Reply already submitted" }
            block()
            done = true
        }

        override fun success(result: Any?) = answer { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer { error = Error(errorCode, errorMessage, errorDetails) }
        override fun notImplemented() = answer { notImplemented = true }

        override fun toString() = when {
            !done -> "(no answer yet)"
            notImplemented -> "notImplemented"
            error != null -> "error $error"
            else -> "success $value"
        }
    }

    val binaryMessenger: BinaryMessenger get() = this
    private val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()
    private val inbox = HashMap<String, MutableList<Any?>>()

    override fun setMessageHandler(channel: String, handler: ((MethodCall, MethodChannel.Result) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: Any?) {
        synchronized(inbox) { inbox.getOrPut(channel) { mutableListOf() }.add(message) }
    }

    /** Sends a call from the Flutter side; a channel nobody serves answers notImplemented. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply = Reply().also { reply ->
        handlers[channel]?.invoke(MethodCall(method, arguments), reply) ?: reply.notImplemented()
    }

    /** What the Kotlin side has sent on [channel] since the last look, oldest first. */
    fun received(channel: String): List<Any?> = synchronized(inbox) { inbox.remove(channel).orEmpty() }
}
