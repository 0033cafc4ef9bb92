/*
 * Runs PushService on Robolectric. A received message is logged as a push event, restarts the
 * keep-alive service and posts a notification, and a new token is saved to forecast_prefs.
 * fetchFcmToken replies "" when no messaging token can be had, and replies with the issued token
 * otherwise.
 */
package app.bridge

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.torvavel.forecast.events
import com.torvavel.forecast.idle
import com.torvavel.forecast.notify.ForegroundService
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(PushService::class.java).create().get()

    @Test
    fun messageIsLoggedTriggersKeepAliveAndShowsDefaultNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        idle()
        // App's start has already asked for ForegroundService; running the looper and clearing the
        // list leaves only the requests this message causes.
        shadowOf(app).clearStartedServices()
        service.onMessageReceived(RemoteMessage("weather", RemoteMessage.Notification("Rain", "Take an umbrella")))
        idle()
        assertEquals("push" to mapOf("name" to "received", "action" to "", "text" to " title=Rain body=Take an umbrella"), events()[0])
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
    }

    @Test
    fun tokenIsKeptAndFetched() {
        service.onNewToken("token-1")
        assertEquals("token-1", app.getSharedPreferences("forecast_prefs", Context.MODE_PRIVATE).getString("key_fcm_token", null))

        val failed = BinaryMessenger.Reply()
        PushService.instance.fetchFcmToken(failed)
        idle()
        // With no sender set, the token task fails, but the reply still succeeds, with an empty
        // string.
        assertEquals("success String: ", failed.toString())

        // With a sender of 1234, FirebaseMessaging here issues "1234:" plus its install id. The
        // property is cleared afterwards so the failing case stays the default.
        System.setProperty("firebase.senderId", "1234")
        try {
            val fetched = BinaryMessenger.Reply()
            PushService.instance.fetchFcmToken(fetched)
            idle()
            assertTrue((fetched.value as String).startsWith("1234:"))
        } finally {
            System.clearProperty("firebase.senderId")
        }
    }
}
