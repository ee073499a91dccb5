package com.priveno.chat.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.priveno.chat.data.sync.SyncManager
import com.priveno.chat.notifications.NotificationHelper
import com.priveno.chat.util.Logger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking

/**
 * Receives the pushes that FCMSender's commands make the server send (data.type: message, call,
 * call_cancel, call_accept, call_decline, call_end) and the device's FCM token. Firebase calls
 * both on a worker thread, so the work is done before returning.
 */
@AndroidEntryPoint(FirebaseMessagingService::class)
class FCMService : Hilt_FCMService() {

    @Inject lateinit var fcmSender: FCMSender
    @Inject lateinit var notificationHelper: NotificationHelper
    @Inject lateinit var syncManager: SyncManager

    override fun onNewToken(token: String) {
        runBlocking { fcmSender.saveCurrentUserToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val groupId = data["groupId"] ?: return
        Logger.d("FCMService", "push type=${data["type"]} group=$groupId")
        runBlocking {
            when (data["type"]) {
                "message" -> {
                    syncManager.forceSyncNow(this)
                    notificationHelper.notifyNewMessage(
                        groupId, data["chatName"] ?: "", data["from"] ?: "", data["text"] ?: ""
                    )
                }
                "call", "call_accept", "call_decline" -> syncManager.syncCalls()
                "call_cancel", "call_end" -> {
                    syncManager.removeActiveCall(groupId)
                    notificationHelper.cancelCallNotification()
                    // An unanswered call that went away is told as missed here.
                    syncManager.syncCalls()
                }
            }
        }
    }
}
