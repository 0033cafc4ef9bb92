/*
 * While bound, schedules the periodic NotifyJobService job; while alive, refreshes DataRepository
 * on screen, unlock, time and date broadcasts. The receiver is registered in onCreate and removed
 * in onDestroy, and START_STICKY asks the system to recreate the service after it is killed.
 */
package com.torvavel.forecast.notify

import android.Manifest
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.anythink.flutter.utils.MsgTools.printMsg
import repository.DataRepository

class ScreenService : Service() {

    private fun log(msg: String) {
        printMsg("ScreenService msg=$msg")
    }

    private var receiver: BroadcastReceiver? = null

    /**
     * This ID differs from ConfigJobService's, so the two jobs on NotifyJobService are kept apart
     * rather than replacing each other.
     */
    private val jobId = 600001

    override fun onBind(intent: Intent?): IBinder? {
        log("onBind")
        log("onBind config jobScheduler")
        val scheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        val componentName = ComponentName(this, NotifyJobService::class.java)
        val jobInfoBuilder = JobInfo.Builder(jobId, componentName)
        jobInfoBuilder.setPeriodic(
            JobInfo.getMinPeriodMillis(),
            JobInfo.getMinFlexMillis()
        )
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
        ) == PackageManager.PERMISSION_GRANTED

        // JobInfo checks for the boot-completed permission before allowing persistence, so
        // persistence is set only when that permission is granted.
        if (hasPermission) {
            jobInfoBuilder.setPersisted(true)
        }
        scheduler.schedule(jobInfoBuilder.build())

        onReady()
        // No binder is handed to clients; binding only serves to trigger the scheduling above.
        return null
    }

    private fun onReady() {

    }

    override fun onCreate() {
        super.onCreate()
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // this receiver is registered here.
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_USER_PRESENT)
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED)

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                log("onCreate onReceive")
                DataRepository.instance.refresh()
            }
        }
        registerReceiver(receiver, intentFilter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onReady()
        return START_STICKY
    }

    override fun onDestroy() {
        receiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }
}
