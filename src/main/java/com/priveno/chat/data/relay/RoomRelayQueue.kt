/*
 * Stores each relay message as a payload file named by its UUID hex plus a database row with
 * header fields, path, size and arrival time. enqueue consults RelayQueuePolicy for evictions
 * before storing, and remove and pruneExpired delete file and row together.
 */
package com.priveno.chat.data.relay

import android.content.Context
import com.priveno.chat.data.db.dao.RelayMessageDao
import com.priveno.chat.data.db.entity.RelayMessageEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RoomRelayQueue @Inject constructor(
    private val dao: RelayMessageDao,
    @ApplicationContext private val context: Context,
) : RelayQueue {

    /**
     * Created on first access; mkdirs makes sure the directory exists before enqueue writes into
     * it.
     */
    private val payloadDir: File by lazy {
        File(context.filesDir, "relay_payloads").apply { mkdirs() }
    }

    override suspend fun enqueue(header: RelayHeader, payload: ByteArray, nowMs: Long) {
        val uuid = header.msgUuid.toRelayHex()

        // A payload larger than the whole budget, such as 1_000_000_001 bytes, could never fit, so
        // it is dropped without evicting anything.
        if (!RelayQueuePolicy.fitsBudgetAtAll(payload.size.toLong())) return

        val existing = dao.getAll().map { RelayQueueItem(it.msgUuidHex, it.sizeBytes, it.priority, it.receivedAtMs) }
        // Evictions run before the new file is written, so removing an older entry with the same
        // UUID cannot delete the fresh file.
        RelayQueuePolicy.selectEvictions(existing, payload.size.toLong(), nowMs).forEach { remove(it.msgUuidHex) }

        val file = File(payloadDir, uuid)
        file.writeBytes(payload)
        dao.insert(
            RelayMessageEntity(
                msgUuidHex = uuid,
                destinationIdHex = header.destinationId.toRelayHex(),
                ttl = header.ttl,
                priority = header.priority,
                tsSeconds = header.tsSeconds,
                payloadPath = file.absolutePath,
                sizeBytes = payload.size.toLong(),
                receivedAtMs = nowMs,
            )
        )
    }

    override suspend fun allMessages(): List<QueuedRelayMessage> =
        dao.getAll().mapNotNull { entity ->
            val file = File(entity.payloadPath)
            // Rows whose payload file is gone are skipped here but stay in the database.
            if (!file.exists()) return@mapNotNull null
            QueuedRelayMessage(
                header = RelayHeader(
                    destinationId = entity.destinationIdHex.relayHexToBytes(),
                    msgUuid = entity.msgUuidHex.relayHexToBytes(),
                    ttl = entity.ttl,
                    priority = entity.priority,
                    tsSeconds = entity.tsSeconds,
                ),
                payload = file.readBytes(),
            )
        }

    override suspend fun remove(msgUuidHex: String) {
        // The file is deleted only when a row supplies its path; the row delete runs either way.
        dao.getByUuid(msgUuidHex)?.let { File(it.payloadPath).delete() }
        dao.deleteByUuid(msgUuidHex)
    }

    suspend fun pruneExpired(nowMs: Long) {
        val existing = dao.getAll().map { RelayQueueItem(it.msgUuidHex, it.sizeBytes, it.priority, it.receivedAtMs) }
        existing.filter { RelayQueuePolicy.isExpired(it, nowMs) }.forEach { remove(it.msgUuidHex) }
    }
}
