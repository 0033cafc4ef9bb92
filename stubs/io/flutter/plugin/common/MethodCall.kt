// Stand-in for the Flutter engine's MethodCall (io.flutter), which is not served here.
package io.flutter.plugin.common

/**
 * Flutter's arguments can be any value, not only maps.
 */
class MethodCall(val method: String, val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
