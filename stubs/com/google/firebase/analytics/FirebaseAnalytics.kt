// Stand-in for Firebase Analytics, which does not resolve here: each event and its parameters go
// to the Android log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        // Unlike Firebase Analytics, nothing is validated or uploaded here.
        Log.i("FirebaseAnalytics", "event $name $params")
    }

    companion object {
        private val analytics = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = analytics
    }
}
