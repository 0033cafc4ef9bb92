/*
 * Tests NotificationUtil and DefaultNotifier. Posting needs POST_NOTIFICATIONS, and ids go 200001,
 * 200002. A tap opens MainActivity with the action extras. WeatherChannelID is made once, silent
 * and at max importance. The content views switch at Android 12.
 */
package com.torvavel.forecast.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.torvavel.forecast.MainActivity
import com.torvavel.forecast.R
import com.torvavel.forecast.events
import common.NotifyAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val util = NotificationUtil.instance

    @Test
    fun defaultNotificationOpensMainActivityOnTap() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifier = DefaultNotifier()
        // The two posts get ids 200001 and 200002, and the last logged event is the success of the
        // second post.
        notifier.showDefault("Rain", "Take an umbrella")
        notifier.showDefault("Sun", "Clear sky")
        assertEquals("push" to mapOf("name" to "show", "action" to "success", "text" to ""), events().last())
        assertEquals(listOf(200001, 200002), shadowOf(manager).activeNotifications.map { it.id }.sorted())

        // The content view is inflated into a throwaway FrameLayout so its texts and click handler
        // can be read.
        val view = shadowOf(manager).getNotification(200001).contentView.apply(app, FrameLayout(app))
        assertEquals("Rain", view.findViewById<TextView>(R.id.notify_title)!!.text)
        assertEquals("Take an umbrella", view.findViewById<TextView>(R.id.notify_content)!!.text)
        // The click fires the view's PendingIntent, which Robolectric records as a started
        // activity.
        view.findViewById<View>(R.id.notify_root)!!.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("main", "default", "remote"), listOf("notify_action", "type", "from").map { opened.getStringExtra(it) })
    }

    @Test
    fun withoutPermissionNothingIsPosted() {
        DefaultNotifier.instance.showDefault("Rain", "Take an umbrella")
        // size counts posted notifications, so 0 means nothing reached the manager, and the fail
        // event gives the reason.
        assertEquals(0, shadowOf(manager).size())
        assertEquals("push" to mapOf("name" to "show", "action" to "fail", "text" to "no Notification Permission"), events().last())
    }

    @Test
    fun channelIsMadeOnceAndSilent() {
        util.createBuilder(app)
        val channel = manager.getNotificationChannel("WeatherChannelID")
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        assertNull(channel.sound)
        // A pattern of a single 0 means no vibration, and the null sound keeps the channel silent.
        assertEquals(listOf(0L), channel.vibrationPattern.toList())

        manager.deleteNotificationChannel("WeatherChannelID")
        manager.createNotificationChannel(NotificationChannel("WeatherChannelID", "Old", NotificationManager.IMPORTANCE_LOW))
        util.createBuilder(app)
        // The name Old is still there, so createBuilder left the existing channel alone.
        assertEquals("Old", manager.getNotificationChannel("WeatherChannelID").name)
    }

    @Test
    fun buildNotificationUsesTheLargeViewFromAndroid12AndTheSmallOneBefore() {
        val large = RemoteViews(app.packageName, R.layout.notify_default)
        val small = RemoteViews(app.packageName, R.layout.notify_default)
        // At the running SDK the large view becomes the content view, and the null fourth argument
        // leaves no big view.
        val current = util.buildNotification(app, large, small, null)
        assertSame(large, current.contentView)
        assertNull(current.bigContentView)

        val sdk = Build.VERSION.SDK_INT
        // Setting SDK_INT to Android 11 (R) takes the older path: the small view is used for
        // content and heads-up, and the fourth argument becomes the big view. The finally block
        // restores SDK_INT for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val older = util.buildNotification(app, large, small, large)
            assertSame(small, older.contentView)
            assertSame(small, older.headsUpContentView)
            assertSame(large, older.bigContentView)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun cityIntentKeepsTheCityAndClicksAreLogged() {
        val extra = Bundle()
        // The city goes into the passed bundle under notify_city_key, and into the wrapped intent
        // as an extra.
        val intent = util.createPendingIntentWithCity(app, NotifyAction.Main, "paris", extra)
        assertEquals("paris", extra.getString("notify_city_key"))
        // savedIntent is the intent that the PendingIntent wraps, read through Robolectric's
        // shadow.
        val saved = shadowOf(intent).savedIntent
        assertEquals(MainActivity::class.java.name, saved.component!!.className)
        assertEquals(listOf("main", "paris"), listOf("notify_action", "notify_city_key").map { saved.getStringExtra(it) })

        // A click event logs the action as action and the city as text.
        util.sendClickEvent("open", "paris")
        assertEquals("push" to mapOf("name" to "click", "action" to "open", "text" to "paris"), events().last())
    }
}
