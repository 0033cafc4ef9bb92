/*
 * A single shared entry point that logs where a notification check came from, then has
 * ForegroundServiceUtil recheck the keep-alive service.
 */
package com.torvavel.forecast.notify

import android.content.Context
import com.anythink.flutter.utils.MsgTools.printMsg

class NotificationTrigger {
    fun trigger(context: Context, from: String) {
        printMsg("NotificationTrigger trigger from=$from")
        ForegroundServiceUtil.instance.recheck(context)
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NotificationTrigger() }
    }
}
