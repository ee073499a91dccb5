/*
 * WorkManager entry point that runs SyncRepository.syncAll and then SyncManager.syncCalls. Hilt
 * supplies both through the assisted constructor.
 */
package com.priveno.chat.worker

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.priveno.chat.data.repository.SyncRepository
import com.priveno.chat.data.sync.SyncManager
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/** One sync pass when WorkManager runs it: the chat list, then the calls. */
@HiltWorker
class ChatSyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val syncRepository: SyncRepository,
    private val syncManager: SyncManager,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val synced = syncRepository.syncAll()
        syncManager.syncCalls()
        // Only syncAll's outcome picks the result, and a failure asks WorkManager to retry.
        // syncCalls runs whether or not syncAll succeeded.
        return if (synced.isSuccess) Result.success() else Result.retry()
    }
}
