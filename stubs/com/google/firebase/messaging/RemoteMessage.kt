// Stand-in for Firebase Messaging's RemoteMessage, which does not resolve here.
package com.google.firebase.messaging

class RemoteMessage(val from: String?, val notification: Notification?) {
    class Notification(val title: String?, val body: String?) {
        override fun toString() = "Notification(title=$title, body=$body)"
    }

    override fun toString() = "RemoteMessage(from=$from, notification=$notification)"
}
