/*
 * Helpers shared by the tests. idle runs all queued main-looper work, and events parses the
 * analytics log lines back into event names and string parameters.
 */
package com.torvavel.forecast

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The events that reached Firebase Analytics, each as its name and its parameters. */
fun events(): List<Pair<String, Map<String, String>>> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { log ->
    val (name, params) = Regex("event (\\S+) Bundle\\[\\{(.*)}]").find(log.msg)!!.destructured
    name to params.split(", ").filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=') }
}
