/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging.RemoteMessage):
 * a push as delivered, whose data payload is the string extras of its bundle.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    val data: Map<String, String> =
        bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
