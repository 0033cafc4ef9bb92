/*
 * Central notification helper. buildNotification creates a silent, ongoing builder, makes sure the
 * channel exists and attaches custom views according to the Android version. sendNotify posts the
 * result only when notification permission is granted and records a push analytics event either
 * way. The PendingIntent helpers build tap actions that open MainActivity with an action value and
 * extras.
 */
package com.torvavel.forecast.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.anythink.flutter.utils.MsgTools.printMsg
import com.torvavel.forecast.MainActivity
import com.torvavel.forecast.R
import app.bridge.FirebaseEventLogger
import common.NotifyAction

class NotificationUtil {
    private fun log(msg: String) {
        printMsg("notify util -----\n  $msg")
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NotificationUtil() }
    }

    fun hasPostPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Every notification shares this one channel; on Android 8 and later, its settings are fixed
     * once the channel has been created.
     */
    private val channelId = "WeatherChannelID"
    private val channelName = "Weather"

    fun getNotificationManager(context: Context): NotificationManagerCompat {
        return NotificationManagerCompat.from(context)
    }

    fun createChannel(notificationManager: NotificationManagerCompat) {
        if (isAndroid8After()) {
            try {
                // An existing channel is left untouched, so the repeated calls from createBuilder
                // and buildNotification create it at most once.
                notificationManager.getNotificationChannel(channelId) ?: run {

                    // Maximum importance allows heads-up display, and the channel sound is cleared
                    // below.
                    val importance =
                        NotificationManager.IMPORTANCE_MAX
                    val channel =
                        NotificationChannel(
                            channelId,
                            channelName,
                            importance,
                        )
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    channel.enableVibration(false)
                    channel.setSound(null, null)
                    channel.vibrationPattern = longArrayOf(0L)
                    notificationManager.createNotificationChannel(channel)
                }
            } catch (throwable: Throwable) {
                // Channel setup failures are ignored
            }
        }
    }

    fun createBuilder(context: Context): NotificationCompat.Builder {
        val notificationManager = getNotificationManager(context)
        createChannel(notificationManager)
        val builder =
            NotificationCompat.Builder(
                context,
                channelId,
            )
        // Tapping does not remove the notification, and it is flagged as ongoing.
        builder.setAutoCancel(false)
        builder.setSmallIcon(R.mipmap.ic_notification)
        builder.setOngoing(true)
        builder.setSound(null)
        builder.setVibrate(null)
        return builder
    }

    /**
     * Channels and startForegroundService exist only from Android 8 on, and callers gate both on
     * this check.
     */
    fun isAndroid8After(): Boolean {
        val result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        log("isAndroid8After $result")
        return result
    }

    fun isAndroid12After(): Boolean {
        val result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        log("isAndroid12After $result")
        return result
    }

    /**
     * Before Android 12, remoteViewSmall serves as both the heads-up and the collapsed content. On
     * 12 and later, remoteView is the collapsed content, and the notification is shown immediately
     * even when it belongs to a foreground service, instead of waiting for the platform's
     * deferral. views, when non-null, becomes the expanded layout.
     */
    fun buildNotification(
        context: Context,
        remoteView: RemoteViews,
        remoteViewSmall: RemoteViews,
        views: RemoteViews?,
    ): Notification {
        val manager = getNotificationManager(context)
        createChannel(manager)
        val builder = createBuilder(context)
        var remote = remoteView
        if (isAndroid12After()) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        } else {
            builder.setCustomHeadsUpContentView(remoteViewSmall)
            remote = remoteViewSmall
        }

        builder.setContent(remote)
        builder.setCustomContentView(remote)
        if (views != null) {
            builder.setCustomBigContentView(views)
        }
        return builder.build()
    }

    fun sendNotify(context: Context, notificationId: Int, notification: Notification) {
        log("sendNotify")
        // Without the permission nothing is posted, and a fail event is logged instead of a
        // success event.
        if (!hasPostPermission(context)) {
            sendShowEvent("fail", "no Notification Permission")
            log("no Notification Permission")
            return
        }
        sendShowEvent("success", "")
        getNotificationManager(context).notify(
            notificationId,
            notification,
        )
    }

    /**
     * The request code comes from the current time in milliseconds. Such values are far above
     * Int.MAX_VALUE, so toInt keeps only the low 32 bits, and the result may be negative. Calls
     * made in different milliseconds get different codes, which keeps each PendingIntent separate
     * instead of reusing an earlier one with stale extras.
     */
    fun createPendingIntent(context: Context, command: NotifyAction, extra: Bundle): PendingIntent {
        val requestCode = System.currentTimeMillis().toInt()
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("notify_action", command.value)
        // Extras are copied after notify_action, so an extra with that key overrides the command
        // value.
        intent.putExtras(extra)

        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        return pendingIntent
    }

    /**
     * Works like createPendingIntent but also writes cityKey into the caller's bundle before
     * copying it, so that bundle is changed as well.
     */
    fun createPendingIntentWithCity(context: Context, command: NotifyAction, cityKey: String, extra: Bundle): PendingIntent {
        val requestCode = System.currentTimeMillis().toInt()
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("notify_action", command.value)
        extra.putString("notify_city_key", cityKey)
        intent.putExtras(extra)

        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        return pendingIntent
    }

    /**
     * All three event kinds go to the "push" event and are told apart by the name key: show, click
     * or received.
     */
    private fun sendEvent(bundle: Bundle) {
        FirebaseEventLogger.instance.logEvent("push", bundle)
    }

    private fun sendShowEvent(action: String, text: String) {
        val bundle = Bundle()
        bundle.putString("name", "show")
        bundle.putString("action", action)
        bundle.putString("text", text)
        sendEvent(bundle)
    }

    fun sendClickEvent(action: String, text: String) {
        val bundle = Bundle()
        bundle.putString("name", "click")
        bundle.putString("action", action)
        bundle.putString("text", text)
        sendEvent(bundle)
    }

    fun sendReceivedEvent(action: String, text: String) {
        val bundle = Bundle()
        bundle.putString("name", "received")
        bundle.putString("action", action)
        bundle.putString("text", text)
        sendEvent(bundle)
    }
}
