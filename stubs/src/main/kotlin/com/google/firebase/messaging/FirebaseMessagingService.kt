/*
 * Stand-in for Firebase Cloud Messaging's service base
 * (com.google.firebase.messaging.FirebaseMessagingService). The platform hands a push to the app
 * by calling onMessageReceived (and a new token by onNewToken) on the app's service; here the host
 * does that with what the stand-in server queued for the token.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    final override fun onBind(intent: Intent?): IBinder? = null
}
