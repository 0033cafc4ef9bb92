/*
 * A shared singleton that saves the FCM token to preferences and rechecks the keep-alive service
 * on refresh. The refresh does nothing while App has not yet set appContext.
 */
package repository

import com.torvavel.forecast.App
import com.torvavel.forecast.notify.ForegroundServiceUtil
import prefs.PreferenceStore

class DataRepository {
    fun updateToken(token: String) {
        PreferenceStore.getInstance().putString("key_fcm_token", token)
    }

    /**
     * Runs on screen and time broadcasts, so the keep-alive service is checked again.
     */
    fun refresh() {
        App.appContext?.let { ForegroundServiceUtil.instance.recheck(it) }
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DataRepository() }
    }
}
