/*
 * Sets the shared appContext first, since PreferenceStore and DataRepository read it, then starts
 * event logging and asks ForegroundServiceUtil to recheck the keep-alive service.
 */
package com.torvavel.forecast

import android.app.Application
import android.content.Context
import app.bridge.FirebaseEventLogger
import com.torvavel.forecast.notify.ForegroundServiceUtil

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this
        FirebaseEventLogger.instance.init(this)
        ForegroundServiceUtil.instance.recheck(this)
    }

    companion object {
        var appContext: Context? = null
    }
}
