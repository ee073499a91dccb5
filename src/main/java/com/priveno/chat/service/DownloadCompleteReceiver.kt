package com.priveno.chat.service

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.priveno.chat.data.repository.UpdateRepository
import com.priveno.chat.notifications.NotificationHelper
import com.priveno.chat.util.Logger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives [DownloadManager.ACTION_DOWNLOAD_COMPLETE] broadcasts.
 *
 * On completion:
 * 1. Validates that the download's [DownloadManager.STATUS_SUCCESSFUL] status
 *    is confirmed and that the completed ID belongs to the pending update download.
 * 2. Calls [UpdateRepository.markDownloadComplete].
 * 3. Calls [NotificationHelper.notifyUpdateReady] to surface the install CTA.
 */
@AndroidEntryPoint(BroadcastReceiver::class)
class DownloadCompleteReceiver : Hilt_DownloadCompleteReceiver() {

    @Inject lateinit var updateRepository: UpdateRepository
    @Inject lateinit var notificationHelper: NotificationHelper

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // DownloadManager broadcasts this action for every download on the device, so any other
        // action is dropped before touching the system.
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // A missing extra yields -1, and valid download IDs are never negative, so a negative
        // value means there is nothing to look up.
        if (completedId < 0L) return

        // onReceive runs on the main thread; keep the broadcast alive while the
        // work runs on IO and finish it once done.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The broadcast fires for failed and cancelled downloads too, so the status is
                // read back from DownloadManager instead of trusted from the intent.
                if (!isDownloadSuccessful(context, completedId)) {
                    Logger.w(TAG, "download $completedId status is not SUCCESS — ignoring")
                    return@launch
                }
                // Other apps' or unrelated downloads of this app also complete here; only the ID
                // the repository recorded as pending may mark the update ready.
                if (!updateRepository.isOurPendingDownload(completedId)) {
                    Logger.d(TAG, "download $completedId is not our pending download — ignoring")
                    return@launch
                }

                updateRepository.markDownloadComplete()
                notificationHelper.notifyUpdateReady()
                Logger.d(TAG, "download $completedId complete — update ready notification posted")
            } finally {
                // Runs on every path, including the early returns and exceptions, so the pending
                // broadcast is always released.
                pendingResult.finish()
            }
        }
    }

    private fun isDownloadSuccessful(context: Context, id: Long): Boolean {
        val dm = context.getSystemService(DownloadManager::class.java)
        val query = DownloadManager.Query().setFilterById(id)
        dm.query(query).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            return cursor.getInt(statusIdx) == DownloadManager.STATUS_SUCCESSFUL
        }
    }

    private companion object {
        const val TAG = "DownloadCompleteReceiver"
    }
}
