/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging.FirebaseMessaging),
 * which needs Google's servers. The registration token is made once per app install and kept in
 * the app's shared preferences; pushes for it are whatever the stand-in server queues.
 */
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() = try {
            Task(storedToken(), null)
        } catch (e: Exception) {
            Task(null, e)
        }

    private fun storedToken(): String = synchronized(FirebaseMessaging) {
        val prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
        prefs.getString("token", null)
            ?: ("fcm-" + UUID.randomUUID()).also { prefs.edit().putString("token", it).commit() }
    }

    companion object {
        @Volatile private var instance: FirebaseMessaging? = null

        /** Firebase starts with the application; so does this, on first use. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance ?: synchronized(this) {
            instance ?: FirebaseMessaging(ActivityThread.currentApplication()).also { instance = it }
        }
    }
}
