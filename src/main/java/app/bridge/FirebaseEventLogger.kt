/*
 * Wraps Firebase Analytics behind one shared instance. init must run with a Context before events
 * reach Firebase. The Show, Click, PageShow and Operation helpers each log a fresh bundle holding
 * name and from.
 */
package app.bridge

import android.content.Context
import android.os.Bundle
import com.anythink.flutter.utils.MsgTools
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseEventLogger private constructor() {
    private var firebaseAnalytics: FirebaseAnalytics? = null

    private fun logDebug(message: String) {
        MsgTools.printMsg("firebase event -----\n  $message")
    }

    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(eventName: String, bundle: Bundle) {
        logDebug("eventName=$eventName \n  bundle= $bundle")
        // Before init the safe call skips Firebase, so the event is only printed to the debug log
        // and then lost.
        firebaseAnalytics?.logEvent(eventName, bundle)
    }

    /**
     * Writes name and from into the given bundle, overwriting any existing keys with those names.
     */
    private fun logEventWithParams(eventName: String, name: String, from: String, bundle: Bundle) {
        bundle.putString("name", name)
        bundle.putString("from", from)
        logEvent(eventName, bundle)
    }

    fun logShow(name: String, from: String) {
        logEventWithParams("Show", name, from, Bundle())
    }

    fun logClick(name: String, from: String) {
        logEventWithParams("Click", name, from, Bundle())
    }

    fun logPageShow(name: String, from: String) {
        logEventWithParams("PageShow", name, from, Bundle())
    }

    fun logOperation(name: String, from: String) {
        logEventWithParams("Operation", name, from, Bundle())
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FirebaseEventLogger() }
    }
}
