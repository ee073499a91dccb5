/*
 * Runs attachment uploads in the background and tracks them in a shared map keyed by client
 * message id. `submit` adds the entry, starts `UploadService` and launches `doUpload`. `doUpload`
 * writes progress into the map, then either finalizes the message with the returned attachment or
 * marks it failed. Last, it removes the entry and stops the service once the map is empty.
 * `resubmitPending` rebuilds entries for stuck uploads from the repository and sends them back
 * through `submit`.
 */
package com.priveno.chat.data.upload

import android.content.Context
import android.content.Intent
import com.priveno.chat.data.api.AttachmentUploader
import com.priveno.chat.data.model.MessageAttachment
import com.priveno.chat.data.repository.MessageRepository
import com.priveno.chat.service.UploadService
import com.priveno.chat.util.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Singleton
class UploadManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val uploader: AttachmentUploader,
    private val messageRepository: MessageRepository
) {
    /**
     * The `SupervisorJob` means one upload coroutine that throws does not cancel the other uploads
     * running in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each entry is keyed by `clientMessageId`, so submitting an id that is already present
     * replaces its entry.
     */
    private val _uploads = MutableStateFlow<Map<String, UploadEntry>>(emptyMap())
    val uploads: StateFlow<Map<String, UploadEntry>> = _uploads.asStateFlow()

    fun submit(entry: UploadEntry) {
        val intent = Intent(context, UploadService::class.java)
        // The service is started before the upload coroutine launches, so work is under a
        // foreground service from the start. The lock keeps a finishing upload from stopping it
        // between the two.
        synchronized(this) {
            _uploads.update { it + (entry.clientMessageId to entry) }
            context.startForegroundService(intent)
        }
        scope.launch { doUpload(entry) }
    }

    private suspend fun doUpload(entry: UploadEntry) {
        val result = uploader.upload(
            uri = entry.uri,
            chatId = entry.chatId,
            onProgress = { uploaded, total ->
                // A negative uploaded count signals indeterminate progress (-1f);
                // an unknown total reports 0f
                val progress = when {
                    uploaded < 0 -> -1f
                    // For example, 512 of 2048 bytes gives 0.25f.
                    total > 0 -> uploaded.toFloat() / total
                    else -> 0f
                }
                _uploads.update { map ->
                    val e = map[entry.clientMessageId]
                    // Progress that arrives after the entry has been removed leaves the map
                    // unchanged rather than adding the entry back.
                    if (e != null) map + (entry.clientMessageId to e.copy(progress = progress))
                    else map
                }
            }
        )

        // A null result from the uploader is the only failure signal handled here.
        if (result != null) {
            // Upload succeeded. Clean up pending_attachments file if applicable.
            if (entry.uri.scheme == "file") {
                val path = entry.uri.path
                // Only `file` URIs whose path contains `pending_attachments` are deleted; other
                // local files are left alone, and the return value of `delete` is ignored.
                if (path != null && path.contains("pending_attachments")) {
                    java.io.File(path).delete()
                }
            }
            messageRepository.finalizeUpload(
                chatId = entry.chatId,
                senderUserId = entry.senderUserId,
                clientMessageId = entry.clientMessageId,
                text = entry.text,
                attachment = result
            )
        } else {
            // Upload failed. Mark message as failed in DB.
            _uploads.update { map ->
                val e = map[entry.clientMessageId]
                // This flag is visible only briefly, because the entry is removed in the final
                // block whichever way the upload ends.
                if (e != null) map + (entry.clientMessageId to e.copy(failed = true))
                else map
            }
            messageRepository.markUploadFailed(entry.senderUserId, entry.clientMessageId)
        }

        synchronized(this) {
            // The entry is removed on success and on failure alike.
            _uploads.update { map -> map - entry.clientMessageId }
            // Stop service when queue empty
            if (_uploads.value.isEmpty()) {
                context.stopService(Intent(context, UploadService::class.java))
            }
        }
    }

    /** Re-submits stuck uploads from the DB that are not currently in _uploads. */
    fun resubmitPending(senderUserId: String) {
        scope.launch {
            val stuck = messageRepository.getStuckInternalUploads(senderUserId)
            // The key set is a snapshot taken once, so uploads submitted later in this loop are
            // not in it.
            val inFlight = _uploads.value.keys
            for (entity in stuck) {
                if (entity.clientMessageId in inFlight) continue
                val attachments = MessageAttachment.fromJsonArray(entity.attachmentsJson)
                val pendingAttachment = attachments.firstOrNull { it.url.startsWith("file://") }
                if (pendingAttachment != null) {
                    // A URL with no path skips this message.
                    val filePath = android.net.Uri.parse(pendingAttachment.url).path ?: continue
                    if (!java.io.File(filePath).exists()) {
                        Logger.w("UploadManager", "pending_attachments file missing: $filePath, message ${entity.clientMessageId} is unrecoverable")
                        continue
                    }
                    Logger.d("UploadManager", "resubmitting stuck upload: ${entity.clientMessageId}")
                    // The stored state is reset before `submit` starts a new upload.
                    messageRepository.resetToUploadPending(entity.senderUserId, entity.clientMessageId)
                    // A null message text becomes an empty string.
                    submit(UploadEntry(
                        clientMessageId = entity.clientMessageId,
                        chatId = entity.chatId,
                        senderUserId = entity.senderUserId,
                        uri = android.net.Uri.parse(pendingAttachment.url),
                        fileName = pendingAttachment.name,
                        text = entity.text ?: ""
                    ))
                }
            }
        }
    }
}
