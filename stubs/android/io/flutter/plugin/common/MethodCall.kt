/*
 * Stand-in for the Flutter embedding's MethodCall: a method name and its arguments, a map when
 * the call has named arguments.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a map")
    }
}
