/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message is passed to the notification
 * helpers and shown as a default notification, and new tokens are stored in DataRepository.
 * fetchFcmToken answers a Flutter call with the current token.
 */
package app.bridge

import com.anythink.flutter.utils.MsgTools
import com.torvavel.forecast.notify.DefaultNotifier
import com.torvavel.forecast.notify.NotificationTrigger
import com.torvavel.forecast.notify.NotificationUtil
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodChannel
import repository.DataRepository

class PushService : FirebaseMessagingService() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PushService() }

        /**
         * Replies "" when the token task fails, so the Flutter side always gets a string instead
         * of an error.
         */
        private fun onTaskComplete(result: MethodChannel.Result, task: Task<String>) {
            if (!task.isSuccessful) {
                result.success("")
                return
            }
            result.success(task.result)
        }
    }

    private fun logPush(message: String) {
        MsgTools.printMsg("push -----\n  $message")
    }

    private fun handleMessage(message: RemoteMessage) {
        logPush("message=$message")
        val title = " title=${message.notification?.title}"
        // For title Hi and body Rain this gives " title=Hi body=Rain"; with no notification
        // payload both read null.
        val body = "$title body=${message.notification?.body}"
        NotificationUtil.instance.sendReceivedEvent("", body)
        NotificationTrigger.instance.trigger(this, "pushService")
        // A message without a notification part passes "null" here, since toString on a null
        // reference returns that text.
        DefaultNotifier.instance.showDefault(message.from ?: "", message.notification.toString())
    }

    override fun onMessageReceived(message: RemoteMessage) {
        handleMessage(message)
        super.onMessageReceived(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        DataRepository.instance.updateToken(token)
    }

    fun fetchFcmToken(result: MethodChannel.Result) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onTaskComplete(result, task) }
    }
}
