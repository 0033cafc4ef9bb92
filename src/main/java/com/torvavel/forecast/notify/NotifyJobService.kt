/*
 * Runs on the periodic schedules set by ConfigJobService and ScreenService. Each run binds to
 * ConfigJobService, which schedules the job again on bind, and JobConnection binds anew whenever
 * that binding is lost. The job reports its work as done right away, since binding is all it does.
 */
package com.torvavel.forecast.notify

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.anythink.flutter.utils.MsgTools.printMsg

class NotifyJobService : JobService() {

    private fun log(msg: String) {
        printMsg("NotifyJobService msg=$msg")
    }
    /**
     * Records that a bind was attempted on connection, so the next run or onDestroy unbinds it
     * first.
     */
    private var bound = false
    private var connection: JobConnection? = null

    private fun rebindService(context: Context) {
        // One connection is kept for the service's lifetime, so repeated runs unbind and rebind
        // the same object.
        val connection = this.connection ?: JobConnection(context).also { this.connection = it }
        val intent = Intent(this, ConfigJobService::class.java)

        fun rebind() {
            if (bound) {
                try {
                    unbindService(connection)
                } catch (unbind: Exception) {
                    log("bindServiceJob unbindService e=${unbind.message}")
                }
            }
            try {
                bindService(intent, connection, BIND_AUTO_CREATE)
                bound = true
            } catch (bind: Exception) {
                log("bindServiceJob bindService e=${bind.message}")
            }
        }
        rebind()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        log("onStartJob")
        rebindService(this)
        // Returning false tells the scheduler that no work continues after this method; the
        // periodic job still recurs.
        return false
    }

    override fun onDestroy() {
        if (bound) {
            try {
                unbindService(connection!!)
            } catch (unbind: Exception) {
                log("onDestroy unbindService e=${unbind.message}")
            }
        }
        super.onDestroy()
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        log("onStopJob")
        // Returning false means an interrupted run is not rescheduled; the periodic schedule is
        // unaffected.
        return false
    }

    class JobConnection(
        private val appContext: Context,
    ) : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            printMsg("JobConnection onServiceConnected")
        }

        /**
         * Drops this dead connection and binds with a fresh JobConnection, which repeats the same
         * recovery if that binding is lost too; failures at either step are only logged.
         */
        private fun rebind(msg: String) {
            printMsg("JobConnection $msg")
            try {
                appContext.unbindService(this)
            } catch (unbind: Exception) {
                printMsg("JobConnection $msg unbind e=${unbind.message}")
            }

            try {
                val conn = JobConnection(appContext)
                val intent = Intent(appContext, ConfigJobService::class.java)
                appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
            } catch (bind: Exception) {
                printMsg("JobConnection $msg bind e=${bind.message}")
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            rebind("onServiceDisconnected")
        }

        override fun onBindingDied(name: ComponentName?) {
            rebind("onBindingDied")
        }
    }
}
