/*
 * Starts the chat sync service after the device boots or this app's package is replaced, but only
 * when the injected client returns a non-blank session. The session lookup runs on an IO
 * coroutine, and goAsync holds the broadcast open until that lookup ends.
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

private const val TAG = "BootReceiver"

/**
 * Restarts [ChatSyncService] after a device reboot or after the app is replaced
 * (e.g. an OTA install).
 *
 * Only starts the service when the client already has a non-blank session.
 */
@AndroidEntryPoint(BroadcastReceiver::class)
class BootReceiver : Hilt_BootReceiver() {

    @Inject lateinit var client: ReForceClient

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A broadcast with no action, or with any other action, returns before goAsync, so nothing
        // is left pending.
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish on every path, including a session lookup that throws; otherwise the system would
        // treat the receiver as stuck.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val session = client.session()
                val hasSession = !session.isNullOrBlank()
                Logger.d(TAG, "onReceive: action=$action hasSession=$hasSession")
                if (hasSession) ChatSyncService.start(context)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
