/*
 * Builds and posts a plain title-and-text notification that opens MainActivity when tapped;
 * createView supplies the layout, and posting goes through NotificationUtil, which handles the
 * channel and the permission check.
 */
package com.torvavel.forecast.notify

import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.anythink.flutter.utils.MsgTools.printMsg
import com.torvavel.forecast.App
import com.torvavel.forecast.R
import common.NotifyAction

class DefaultNotifier {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DefaultNotifier() }
    }

    /**
     * Incremented before each post, so the first notification uses 200001 and every later one gets
     * a new ID, which leaves earlier notifications on screen instead of replacing them.
     */
    private var notificationId = 200000

    private fun createBundle(type: String): Bundle {
        val bundle = Bundle()
        bundle.putString("type", type)
        bundle.putString("from", "remote")
        return bundle
    }

    fun showDefault(title: String, content: String) {
        log("sendDefaultNotify")
        notificationId += 1
        val context = App.appContext
        // Without an app context nothing is posted, although the ID has already advanced.
        if (context != null) {
            val remoteViews = createView(context, title, content)
            val util = NotificationUtil.instance
            // The same view is used for the collapsed, heads-up and expanded layouts.
            val notify = util.buildNotification(context, remoteViews, remoteViews, remoteViews)
            util.sendNotify(context, notificationId, notify)
        }
    }

    private fun log(msg: String) {
        printMsg("notify default -----\n  $msg")
    }

    fun createView(context: Context, title: String, message: String): RemoteViews {
        log("createView")
        val notificationLayout = RemoteViews(context.packageName, R.layout.notify_default)

        notificationLayout.setTextViewText(R.id.notify_title, title)
        notificationLayout.setTextViewText(R.id.notify_content, message)

        // Tapping the root opens MainActivity with the Main action plus the type and from extras.
        notificationLayout.setOnClickPendingIntent(
            R.id.notify_root,
            NotificationUtil.instance.createPendingIntent(
                context,
                NotifyAction.Main,
                createBundle("default"),
            ),
        )

        return notificationLayout
    }
}
