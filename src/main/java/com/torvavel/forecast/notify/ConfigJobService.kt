/*
 * Keeps a periodic NotifyJobService job registered by scheduling it both on bind and on start;
 * because NotifyJobService binds back to this service, each job run registers the job again.
 */
package com.torvavel.forecast.notify

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.anythink.flutter.utils.MsgTools.printMsg
import common.ServiceBinder

class ConfigJobService : Service() {

    private fun log(msg: String) {
        printMsg("ConfigJobService msg=$msg")
    }

    /**
     * A fixed ID makes each schedule call replace the existing job instead of adding another one;
     * ScreenService uses a different ID, so its job runs alongside this one.
     */
    private val jobId = 600003

    private fun scheduleJob() {
        log("onBind startJobScheduler")
        val scheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        val componentName = ComponentName(this, NotifyJobService::class.java)
        val jobInfoBuilder = JobInfo.Builder(jobId, componentName)
        jobInfoBuilder.setPeriodic(
            JobInfo.getMinPeriodMillis(),
            JobInfo.getMinFlexMillis()
        )
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED
        ) == PackageManager.PERMISSION_GRANTED

        // JobInfo refuses persisted jobs without the boot-completed permission, so persistence
        // across reboots is requested only when that permission is granted.
        if (hasPermission) {
            jobInfoBuilder.setPersisted(true)
        }
        scheduler.schedule(jobInfoBuilder.build())
    }

    override fun onBind(intent: Intent?): IBinder? {
        log("onBind")
        scheduleJob()
        return ServiceBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scheduleJob()
        return START_STICKY
    }
}
