/*
 * Exposes Firebase Remote Config values to Flutter and to native callers. Building the shared
 * instance sets the fetch interval, registers an update listener and starts a fetch-and-activate.
 * Until that activation completes, the getters return the values already active or the library's
 * static defaults, such as false, 0 and the empty string.
 */
package app.bridge

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import plugin.BasePlugin

class RemoteConfigPlugin : BasePlugin("remote") {
    private fun getRemoteConfig(): FirebaseRemoteConfig = Firebase.remoteConfig

    private fun getBoolean(key: String): Boolean = getRemoteConfig().getBoolean(key)

    fun getDouble(key: String): Double = getRemoteConfig().getDouble(key)

    /**
     * Long.toInt keeps the low 32 bits, so a value such as 4294967297 comes back as 1.
     */
    fun getInt(key: String): Int = getRemoteConfig().getLong(key).toInt()

    /**
     * Any exception from the lookup is turned into "", the same empty value an unset key yields.
     */
    fun getString(key: String): String {
        try {
            return getRemoteConfig().getString(key)
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * A missing key is looked up as "". Method names other than these three get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val key = call.argument("key") as String? ?: ""
        when (call.method) {
            "remote_type_int" -> result.success(getInt(key))
            "remote_type_bool" -> result.success(getBoolean(key))
            "remote_type_string" -> result.success(getString(key))
            else -> result.notImplemented()
        }
    }

    init {
        // Fetches within 1800 seconds (thirty minutes) of the last successful one are served from
        // cache.
        val configSettings = remoteConfigSettings { minimumFetchIntervalInSeconds = 1800L }
        getRemoteConfig().setConfigSettingsAsync(configSettings)
        // The callbacks do nothing, so an update notice alone leaves the active values unchanged
        // until activate runs.
        getRemoteConfig().addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
            }

            override fun onError(error: FirebaseRemoteConfigException) {
            }
        })
        getRemoteConfig().fetchAndActivate()
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RemoteConfigPlugin() }
    }
}
