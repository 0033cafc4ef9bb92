/*
 * Answers Flutter method calls for in-app analytics. Each recognised method is forwarded to the
 * matching FirebaseEventLogger call and answered with true, and unknown methods get
 * notImplemented.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import plugin.BasePlugin

class CloudLogPlugin : BasePlugin("cloudLog") {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enterHome" -> {
                // enterHome takes no arguments and logs a fixed Operation event with name
                // EnterHome and from Home.
                FirebaseEventLogger.instance.logOperation("EnterHome", "Home")
                // The reply is sent right after logging and does not depend on whether Firebase
                // accepted the event.
                result.success(true)
            }
            "cloudLogPageShow" -> {
                // A missing or null argument becomes "", so the logger always receives non-null
                // strings; a non-String value would fail the cast.
                val name = call.argument("name") as String? ?: ""
                val from = call.argument("from") as String? ?: ""
                FirebaseEventLogger.instance.logPageShow(name, from)
                result.success(true)
            }
            "cloudLogShow" -> {
                val name = call.argument("name") as String? ?: ""
                val from = call.argument("from") as String? ?: ""
                FirebaseEventLogger.instance.logShow(name, from)
                result.success(true)
            }
            "cloudLogOperation" -> {
                val name = call.argument("name") as String? ?: ""
                val from = call.argument("from") as String? ?: ""
                FirebaseEventLogger.instance.logOperation(name, from)
                result.success(true)
            }
            "cloudLogClick" -> {
                val name = call.argument("name") as String? ?: ""
                val from = call.argument("from") as String? ?: ""
                FirebaseEventLogger.instance.logClick(name, from)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}
