// Stand-in for the Flutter engine's messenger (io.flutter), which is not served here. It also
// does the Dart side's part: invokeMethod delivers a call to the handler registered under the
// channel name and hands back the reply, as the Flutter UI would receive it.
package io.flutter.plugin.common

import android.util.Log

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Flutter's takes a binary handler, or null to unregister.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
        Log.i("Flutter", "channel $channel registered")
    }

    /** The reply to one call: none until the handler answers, then success with a value or notImplemented. */
    class Reply : MethodChannel.Result {
        var kind = "none"
        var value: Any? = null

        override fun success(result: Any?) {
            kind = "success"
            value = result
        }

        override fun notImplemented() {
            kind = "notImplemented"
        }

        override fun toString() = if (kind == "success") "success ${value?.javaClass?.simpleName}: $value" else kind
    }

    /** A call on a channel with no handler is answered notImplemented, as Flutter does. */
    fun invokeMethod(channel: String, call: MethodCall): Reply {
        val reply = Reply()
        // No codec runs, so values Flutter's standard codec would reject pass through.
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
        return reply
    }
}
