/*
 * Restarts ForegroundService when the binding made by ForegroundServiceUtil disconnects or dies,
 * so a killed or crashed service is started again.
 */
package com.torvavel.forecast.notify

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.anythink.flutter.utils.MsgTools.printMsg

class CustomServiceConnection(
    private val appContext: Context,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        printMsg("CustomServiceConnection onServiceConnected")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        printMsg("CustomServiceConnection onServiceDisconnected")
        // The dead connection is dropped before the restart so it does not stay registered;
        // failures here, such as the connection already being unbound, are only logged.
        try {
            appContext.unbindService(this)
        } catch (unbind: Exception) {
            printMsg("CustomServiceConnection onServiceDisconnected e=${unbind.message}")
        }
        ForegroundServiceUtil.instance.startForegroundService(appContext)
    }

    override fun onBindingDied(name: ComponentName?) {
        printMsg("CustomServiceConnection onBindingDied")
        ForegroundServiceUtil.instance.startForegroundService(appContext)
    }
}
