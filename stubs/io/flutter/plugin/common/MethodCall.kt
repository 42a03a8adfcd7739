// Stand-in for the Flutter engine's MethodCall (the host program is not rebuilt here): a method
// name and its arguments, as the Dart side sends them, without a codec.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
