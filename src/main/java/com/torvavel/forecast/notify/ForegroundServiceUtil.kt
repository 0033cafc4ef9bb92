/*
 * Keeps ForegroundService alive by preferring a started foreground service and falling back to a
 * binding when the start is refused. recheck chooses a path from whether the service runs and
 * whether a binding is held. startForegroundService clears the shared ForegroundState.isBound
 * flag; startBindService sets that flag from the bind result and keeps the connection so a later
 * call can unbind it.
 */
package com.torvavel.forecast.notify

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.anythink.flutter.utils.MsgTools.printMsg
import prefs.PreferenceStore
import common.ForegroundState

class ForegroundServiceUtil {

    /**
     * Returns true only once. The first call made while notification permission is granted stores
     * a flag and gets true, and later calls find the flag and get false. A call without permission
     * returns false and stores nothing, so the single true answer waits until permission is given.
     */
    private fun isFirstCheckWithPermission(context: Context): Boolean {
        if (!NotificationUtil.instance.hasPostPermission(context)) return false
        if (PreferenceStore.getInstance().getBoolean(permissionKey)) return false
        PreferenceStore.getInstance().putBoolean(permissionKey, true)
        return true
    }
    private fun log(msg: String) {
        printMsg("ForegroundServiceUtil msg=$msg")
    }

    private val permissionKey = "key_hava_notify_permission_used"

    /** The connection of the last binding made by startBindService, the one to unbind. */
    private var connection: CustomServiceConnection? = null

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ForegroundServiceUtil() }
    }

    /**
     * Returns true at once when the service already runs. Otherwise any earlier binding is
     * released before a new one is made with BIND_AUTO_CREATE, which creates the service if it is
     * not running.
     */
    private fun startBindService(appContext: Context): Boolean {
        if (isServiceRunning(appContext)) {
            log("startBindService isStarted")
            return true
        }
        log("startBindService")
        val connection = CustomServiceConnection(appContext)
        log("startBindService start")
        val intent = Intent(appContext, ForegroundService::class.java)

        try {
            if (ForegroundState.isBound) {
                appContext.unbindService(this.connection!!)
            }
        } catch (unbind: Exception) {
            log("startBindService unbindService e=${unbind.message}")
        }

        try {
            val bindOk =
                appContext.bindService(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE,
                )
            ForegroundState.isBound = bindOk
            this.connection = connection
            return ForegroundState.isBound
        } catch (bind: Exception) {
            log("startBindService bindService e=${bind.message}")
            return false
        }
    }

    /**
     * The match is on a class-name string, so renaming ForegroundService requires updating the
     * literal below.
     */
    fun isServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        val services = manager.getRunningServices(Int.MAX_VALUE)
        for (service in services) {
            val name = service.service.className
            log("isStarted name=$name")
            if ("com.torvavel.forecast.notify.ForegroundService" == name) {
                return true
            }
        }
        log("isStarted false")
        return false
    }

    /**
     * There are three cases. If the service is running and bound, the binding is dropped and the
     * service is started as a foreground service instead. If it is running but not bound, it is
     * started only on the first check after notification permission appears. If it is not running,
     * it is always started.
     */
    fun recheck(context: Context) {
        printMsg("ForegroundServiceUtil recheck")
        if (isServiceRunning(context)) {
            if (ForegroundState.isBound) {
                try {
                    context.unbindService(connection!!)
                } catch (unbind: Exception) {
                    printMsg("ForegroundServiceUtil recheck msg=${unbind.message}")
                }
                startForegroundService(context)
                return
            } else {
                if (isFirstCheckWithPermission(context)) {
                    startForegroundService(context)
                }
                return
            }
        }
        startForegroundService(context)
    }

    fun startForegroundService(context: Context) {
        ForegroundState.isBound = false
        val intent = Intent(context, ForegroundService::class.java)
        if (NotificationUtil.instance.isAndroid8After()) {
            Handler(Looper.getMainLooper()).post {
                try {
                    context.startForegroundService(intent)
                } catch (start: Exception) {
                    startBindService(context)
                }
            }
        } else {
            context.startService(intent)
        }
    }
}
