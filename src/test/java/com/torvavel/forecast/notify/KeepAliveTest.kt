/*
 * Tests the keep-alive chain. ForegroundService binds ScreenService, whose job 600001 runs
 * NotifyJobService; that binds ConfigJobService, which schedules job 600003. The tests also cover
 * recheck's restart rules, the binding fallback when a start is refused, and restarts on lost
 * connections. Each test first drains the start App queued.
 */
package com.torvavel.forecast.notify

import android.Manifest
import android.app.ActivityManager
import android.app.Service
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import com.torvavel.forecast.idle
import common.ForegroundState
import common.ServiceBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scheduler = app.getSystemService(JobScheduler::class.java)!!

    /** The service start requests made since the last call: true when ForegroundService was asked for. */
    private fun startRequested(): Boolean {
        idle()
        val started = shadowOf(app).allStartedServices.map { it.component!!.className }
        shadowOf(app).clearStartedServices()
        return ForegroundService::class.java.name in started
    }

    @Before
    fun drainAppStart() {
        // Android, unlike Robolectric by default, does not call onServiceDisconnected on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // App's start must have queued ForegroundService; isBound is then cleared so each test
        // begins unbound.
        assertTrue(startRequested())
        ForegroundState.isBound = false
    }

    @Test
    fun foregroundServiceBindsScreenServiceWhoseJobBindsConfigJobService() {
        val service = Robolectric.buildService(ForegroundService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(service.onBind(null) is ServiceBinder)
        idle()
        // ScreenService, bound in ForegroundService.onCreate, scheduled this job once the looper
        // ran.
        val job = scheduler.getPendingJob(600001)!!
        assertEquals(NotifyJobService::class.java.name, job.service.className)

        // A false return means the job is finished at once. Its binding to ConfigJobService then
        // schedules job 600003.
        assertFalse(Robolectric.buildService(NotifyJobService::class.java).create().get().onStartJob(null))
        idle()
        assertEquals(NotifyJobService::class.java.name, scheduler.getPendingJob(600003)!!.service.className)
    }

    @Test
    fun jobsPersistOnlyWithBootPermission() {
        val service = Robolectric.buildService(ConfigJobService::class.java).create().get()
        service.onStartCommand(null, 0, 1)
        // JobScheduler persists a job across reboots only if the app holds RECEIVE_BOOT_COMPLETED,
        // so the job is not persisted until that permission is granted.
        assertFalse(scheduler.getPendingJob(600003)!!.isPersisted)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED)
        service.onStartCommand(null, 0, 1)
        assertTrue(scheduler.getPendingJob(600003)!!.isPersisted)
    }

    @Test
    fun recheckRestartsOnlyWhenNeededAndOnceWithPermission() {
        val util = ForegroundServiceUtil.instance
        // The activity manager reports ForegroundService as running, so recheck's choice rests on
        // the bound flag and the permission.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, ForegroundService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))

        ForegroundState.isBound = true
        // The service is running but held by a binding, so recheck still asks for a start and
        // clears isBound.
        util.recheck(app)
        assertTrue(startRequested())
        assertFalse(ForegroundState.isBound)

        // The service is not bound and POST_NOTIFICATIONS is missing, so no start is asked for.
        util.recheck(app)
        assertFalse(startRequested())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission granted it starts once, and the next recheck asks for nothing more.
        util.recheck(app)
        assertTrue(startRequested())
        util.recheck(app)
        assertFalse(startRequested())
    }

    @Test
    fun refusedStartFallsBackToBinding() {
        val refusing = object : ContextWrapper(app) {
            // Every foreground start throws here, as Android does when a start is not allowed, so
            // the utility has to bind instead.
            override fun startForegroundService(service: Intent?): ComponentName? = throw IllegalStateException("refused")
        }
        ForegroundServiceUtil.instance.startForegroundService(refusing)
        idle()
        assertTrue(ForegroundState.isBound)
        assertTrue(shadowOf(app).boundServiceConnections.any { it is CustomServiceConnection })
    }

    @Test
    fun lostConnectionsRestartOrRebind() {
        val connection = CustomServiceConnection(app)
        // A lost connection and a dead one each ask for a new ForegroundService start.
        connection.onServiceDisconnected(null)
        assertTrue(startRequested())
        connection.onBindingDied(null)
        assertTrue(startRequested())

        val jobConnection = NotifyJobService.JobConnection(app)
        // Each loss binds a fresh JobConnection, which gives two new ones and never the old one
        // again, while job 600003 stays pending.
        jobConnection.onServiceDisconnected(null)
        jobConnection.onBindingDied(null)
        idle()
        val rebound = shadowOf(app).boundServiceConnections.filterIsInstance<NotifyJobService.JobConnection>()
        assertEquals(2, rebound.size)
        assertFalse(jobConnection in rebound)
        assertNotNull(scheduler.getPendingJob(600003))
    }

    @Test
    fun screenBroadcastRechecksKeepAlive() {
        Robolectric.buildService(ScreenService::class.java).create()
        // Creating ScreenService registered its receiver. With no running services listed, the
        // recheck that a screen-on broadcast leads to asks for a start.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(startRequested())
    }
}
