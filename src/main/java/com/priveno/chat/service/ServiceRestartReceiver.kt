/*
 * Broadcast receiver that, on any intent it receives, checks on a background thread whether the
 * client holds a non-blank session, and only then starts the chat sync service.
 */
package com.priveno.chat.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.util.Logger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(BroadcastReceiver::class)
class ServiceRestartReceiver : Hilt_ServiceRestartReceiver() {
    @Inject lateinit var client: ReForceClient

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // goAsync lets the coroutine outlive onReceive, but the returned handle must be finished
        // or the broadcast stays open.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // ReForceClient.session() needs a suspend context
                val hasSession = !client.session().isNullOrBlank()
                Logger.d("ServiceRestartReceiver", "onReceive: hasSession=$hasSession")
                if (hasSession) ChatSyncService.start(context)
            } finally {
                // This sits in finally so the broadcast completes even when session() or start()
                // throws.
                pending.finish()
            }
        }
    }
}
