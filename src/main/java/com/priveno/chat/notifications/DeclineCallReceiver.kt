/*
 * Handles the decline broadcast from the incoming-call notification. Local call state and the
 * notification are updated at once, on the receiver's thread. The server is then told from an IO
 * coroutine, while goAsync keeps the broadcast open. The lateinit fields are filled by the base
 * class during super.onReceive, so that call has to stay first.
 */
package com.priveno.chat.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.sync.SyncManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Decline action of the incoming-call notification: the call is marked declined, its
 * notification goes away, and the server is told (goAsync keeps the broadcast alive meanwhile).
 */
@AndroidEntryPoint(BroadcastReceiver::class)
class DeclineCallReceiver : Hilt_DeclineCallReceiver() {

    @Inject lateinit var callRepository: CallRepository
    @Inject lateinit var notificationHelper: NotificationHelper
    @Inject lateinit var syncManager: SyncManager

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Without a group id there is no call to decline, so the broadcast is dropped. A missing
        // call id becomes an empty string and is still sent to the server.
        val groupId = intent.getStringExtra("group_id") ?: return
        val callId = intent.getStringExtra("call_id") ?: ""

        // Local state and the notification change before any network work, so the ringing stops at
        // once even if declineCall is slow or fails.
        syncManager.markDeclined(groupId)
        notificationHelper.cancelCallNotification()
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                callRepository.declineCall(callId, groupId)
            } finally {
                // finish sits in finally, so the broadcast is released whether declineCall returns
                // or throws.
                pendingResult.finish()
            }
        }
    }
}
