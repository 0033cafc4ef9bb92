/*
 * Wraps the forecast_prefs SharedPreferences file. A boolean that was never written reads as
 * false, and writes use apply, which queues them to disk without blocking the caller.
 */
package prefs

import android.content.Context
import com.torvavel.forecast.App

class PreferenceStore private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("forecast_prefs", Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    companion object {
        /**
         * Backed by the app's own preferences file, which Android keeps one copy of.
         */
        fun getInstance(): PreferenceStore = PreferenceStore(App.appContext!!)
    }
}
