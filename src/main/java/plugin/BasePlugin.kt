/*
 * Subclasses implement onMethodCall, and register attaches them to one messenger. Registering a
 * second handler under the same channel name replaces the earlier one.
 */
package plugin

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * A Flutter method channel handler that answers the calls made on channelName.
 */
abstract class BasePlugin(private val channelName: String) : MethodChannel.MethodCallHandler {
    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, channelName).setMethodCallHandler(this)
    }
}
