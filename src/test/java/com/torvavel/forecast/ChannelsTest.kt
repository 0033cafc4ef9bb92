/*
 * Checks the channels MainActivity registers. Each cloudLog call logs one analytics event and
 * replies true. The remote calls reply with values that FirebaseRemoteConfig reads here from a
 * temporary properties file. The messenger is lazy, so the first test can inspect App's start
 * before MainActivity exists.
 */
package com.torvavel.forecast

import app.bridge.RemoteConfigPlugin
import com.torvavel.forecast.notify.ForegroundService
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val messenger by lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
    }

    private fun call(channel: String, method: String, vararg args: Pair<String, Any?>) =
        messenger.invokeMethod(channel, MethodCall(method, mapOf(*args))).toString()

    @Test
    fun appStartsKeepAliveAndMainActivityRegistersChannels() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, App.appContext)
        idle()
        // The recheck in App.onCreate queued the ForegroundService start, and it shows up once the
        // main looper has run.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Touching the lazy messenger builds MainActivity at this point, so the channel log lines
        // can only come from here on.
        messenger
        assertEquals(
            listOf("channel cloudLog registered", "channel remote registered"),
            ShadowLog.getLogsForTag("Flutter").map { it.msg },
        )
    }

    @Test
    fun cloudLogLogsEachEventAndRepliesTrue() {
        assertEquals("success Boolean: true", call("cloudLog", "enterHome"))
        assertEquals("Operation" to mapOf("name" to "EnterHome", "from" to "Home"), events().last())
        val names = mapOf(
            "cloudLogPageShow" to "PageShow",
            "cloudLogShow" to "Show",
            "cloudLogOperation" to "Operation",
            "cloudLogClick" to "Click",
        )
        for ((method, event) in names) {
            assertEquals("success Boolean: true", call("cloudLog", method, "name" to "radar", "from" to "home"))
            assertEquals(event to mapOf("name" to "radar", "from" to "home"), events().last())
        }
        call("cloudLog", "cloudLogClick")
        // A missing name or from argument is logged as an empty string.
        assertEquals("Click" to mapOf("name" to "", "from" to ""), events().last())
        assertEquals("notImplemented", call("cloudLog", "cloudLogUnknown"))
    }

    @Test
    fun remoteRepliesFetchedValues() {
        val values = File.createTempFile("remote", ".properties")
        // big is 2^32 + 1. An int reply keeps only its low 32 bits, which gives 1, while days fits
        // in an int and stays 7.
        values.writeText("days=7\nbig=4294967297\nradar=true\nunit=celsius\n")
        System.setProperty("firebase.remoteConfig.file", values.path)
        // The new plugin is never registered, and the calls go to the registered instance, so this
        // one is built only to refetch the shared remote config.
        RemoteConfigPlugin()
        assertEquals("success Integer: 7", call("remote", "remote_type_int", "key" to "days"))
        assertEquals("success Integer: 1", call("remote", "remote_type_int", "key" to "big"))
        assertEquals("success Boolean: true", call("remote", "remote_type_bool", "key" to "radar"))
        assertEquals("success String: celsius", call("remote", "remote_type_string", "key" to "unit"))
        // Double is not a handled type, so the call replies notImplemented even though the key
        // exists.
        assertEquals("notImplemented", call("remote", "remote_type_double", "key" to "days"))

        // A failed fetch keeps the active values; a key that never came gives "".
        values.delete()
        RemoteConfigPlugin()
        assertEquals("success String: celsius", call("remote", "remote_type_string", "key" to "unit"))
        assertEquals("success String: ", call("remote", "remote_type_string", "key" to "wind"))
    }
}
