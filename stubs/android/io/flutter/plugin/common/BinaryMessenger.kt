/*
 * Stand-in for the Flutter embedding's BinaryMessenger. No Dart VM runs here, so messages pass in
 * process as objects rather than as encoded bytes; DartExecutor is the one implementation.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sets who answers what the Flutter side sends on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: ((MethodCall, MethodChannel.Result) -> Unit)?)

    /** Passes what the Kotlin side sends on [channel] to the Flutter side. */
    fun send(channel: String, message: Any?)
}
