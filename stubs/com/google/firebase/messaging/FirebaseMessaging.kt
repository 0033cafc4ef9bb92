// Stand-in for Firebase Messaging, which does not resolve here. The token is issued on this
// device for the sender named by the system property firebase.senderId; without a sender the
// fetch fails, as it does for an app with no Firebase project.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installationId = UUID.randomUUID().toString()

    val token: Task<String>
        get() {
            val sender = System.getProperty("firebase.senderId")
                ?: return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
            // The task is already complete here; in Firebase Messaging the token task completes
            // asynchronously.
            return Tasks.forResult("$sender:$installationId")
        }

    companion object {
        private val messaging = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = messaging
    }
}
