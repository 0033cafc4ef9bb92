/*
 * Order matters here: services started by App and MainActivity are drained before any job runs,
 * and the starts from each job are drained before the next one. As a result, every step sees the
 * state the earlier steps left.
 */
package com.torvavel.forecast

import android.app.Service
import android.app.job.JobScheduler
import android.content.ComponentName
import androidx.test.platform.app.InstrumentationRegistry
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The app's start on this machine, with Robolectric as its Android host (see README): Android
 * creates App from the manifest, then MainActivity; the host runs the services that they start
 * and the jobs that they schedule. Then it acts as the Flutter UI: each line of the file named by
 * the setting "calls" (channel, method, key=value arguments) goes through MainActivity's
 * messenger, and each reply is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val app = RuntimeEnvironment.getApplication()

    /** Robolectric lists bound services among the started ones; those it binds for real are not started. */
    private fun boundForReal(): Set<ComponentName> {
        // Reads Robolectric's internal realBoundServices record map by reflection, so a rename of
        // those fields in Robolectric makes this throw.
        val instrumentation = Shadow.extract<Any>(InstrumentationRegistry.getInstrumentation())
        val bound = ReflectionHelpers.getField<Any>(instrumentation, "realBoundServices")
        return ReflectionHelpers.getField<Map<ComponentName, Any>>(bound, "records").keys
    }

    private fun runStartedServices() {
        idle()
        while (true) {
            // Returns once the queue is empty. Any start may queue more starts, so the loop runs
            // until none are left.
            val intent = shadowOf(app).nextStartedService ?: return
            // A service that is already bound is not built again, so it never gets a second
            // instance.
            if (intent.component in boundForReal()) continue
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            println("host: start ${type.simpleName}")
            // startCommand(0, 1) passes flags 0 and start id 1, the values of a first start.
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
            idle()
        }
    }

    @Test
    fun run() {
        println("host: ${app.javaClass.name} created, App.appContext set: ${App.appContext === app}")
        // Android does not call onServiceDisconnected on unbind; Robolectric does by default.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runStartedServices()
        for (job in app.getSystemService(JobScheduler::class.java)!!.allPendingJobs) {
            println("host: run job ${job.id} on ${job.service.shortClassName}")
            val type = Class.forName(job.service.className).asSubclass(android.app.job.JobService::class.java)
            // Each job service is built fresh and its result is ignored. The pending list was read
            // once, so jobs scheduled during this loop are not run.
            Robolectric.buildService(type).create().get().onStartJob(null)
            runStartedServices()
        }
        val messenger = activity.flutterEngine!!.dartExecutor
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val words = line.trim().split(Regex("\\s+"))
            // Each argument becomes a string pair, so "days=7" gives days to "7"; a word with no =
            // maps to itself, because substringAfter returns the whole word.
            val arguments = words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
            println("flutter: $line")
            // The first word names the channel and the second the method, so a line of one word
            // throws at words[1].
            println("flutter: reply ${messenger.invokeMethod(words[0], MethodCall(words[1], arguments))}")
        }
    }
}
