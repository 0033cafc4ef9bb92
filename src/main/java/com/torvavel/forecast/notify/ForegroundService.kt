/*
 * Keeps the app alive as a foreground service: every start promotes it again with the shared
 * notification, and START_STICKY asks Android to recreate it if it is killed. The ScreenService
 * binding is opened in onCreate and closed in onDestroy, so it lasts exactly as long as this
 * service does.
 */
package com.torvavel.forecast.notify

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.anythink.flutter.utils.MsgTools.printMsg
import common.ServiceBinder

/**
 * The keep-alive service. While it lives it holds a binding to ScreenService, whose receiver and
 * periodic job run for as long as that binding does.
 */
class ForegroundService : Service() {
    private val screenConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate() {
        super.onCreate()
        printMsg("ForegroundService onCreate")
        bindService(Intent(this, ScreenService::class.java), screenConnection, BIND_AUTO_CREATE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start, so a repeated start posts the same notification id 100001
        // again rather than adding a second one.
        startForeground(100001, NotificationUtil.instance.createBuilder(this).build())
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = ServiceBinder()

    override fun onDestroy() {
        unbindService(screenConnection)
        super.onDestroy()
    }
}
