/*
 * Stand-in for the Flutter embedding's MethodChannel over the in-process BinaryMessenger.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { target ->
            { call, result ->
                // As in Flutter, a handler that throws answers the call with an error.
                try {
                    target.onMethodCall(call, result)
                } catch (error: RuntimeException) {
                    result.error("error", error.message, null)
                }
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, arguments))
    }
}
