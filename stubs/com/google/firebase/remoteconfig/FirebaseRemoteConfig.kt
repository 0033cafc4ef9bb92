// Stand-in for Firebase Remote Config, which does not resolve here. The server's values are the
// properties file named by the system property firebase.remoteConfig.file; fetchAndActivate
// loads and activates them. The getters convert as the client does: a missing or unconvertible
// value gives 0, false or "".
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private var active = mapOf<String, String>()
    private val listeners = mutableListOf<ConfigUpdateListener>()
    var settings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        // The settings are stored but never read here; Firebase Remote Config uses them for the
        // fetch timeout and the minimum fetch interval.
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
        listeners.add(listener)
    }

    /** Succeeds with true when the fetched values differ from the active ones. */
    fun fetchAndActivate(): Task<Boolean> {
        val fetched = try {
            val properties = Properties()
            File(System.getProperty("firebase.remoteConfig.file")).reader().use { properties.load(it) }
            properties.stringPropertyNames().associateWith { properties.getProperty(it) }
        } catch (e: Exception) {
            return Tasks.forException(FirebaseRemoteConfigException("fetch failed: $e"))
        }
        val changed = (fetched.keys + active.keys).filter { fetched[it] != active[it] }.toSet()
        active = fetched
        // Listeners run synchronously inside fetchAndActivate here; Firebase calls them on
        // real-time updates instead.
        if (changed.isNotEmpty()) listeners.forEach { it.onUpdate(ConfigUpdate(changed)) }
        return Tasks.forResult(changed.isNotEmpty())
    }

    fun getString(key: String): String = active[key] ?: ""

    fun getLong(key: String): Long = active[key]?.trim()?.toLongOrNull() ?: 0L

    fun getDouble(key: String): Double = active[key]?.trim()?.toDoubleOrNull() ?: 0.0

    fun getBoolean(key: String): Boolean = active[key]?.trim()?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    companion object {
        private val remoteConfig = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = remoteConfig
    }
}
