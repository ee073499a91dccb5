package com.priveno.chat.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.priveno.chat.data.relay.RelayPriority

/**
 * Metadata for a relay envelope held on device for store-and-forward.
 *
 * The payload itself is kept in a file referenced by [payloadPath].
 */
@Entity(
    tableName = "relay_messages",
    indices = [
        Index(value = ["destinationIdHex"]),
        Index(value = ["priority", "tsSeconds"]),
    ],
)
/**
 * Rows are keyed by the envelope id, so a second insert of the same envelope hits the primary key.
 * The (priority, tsSeconds) index supports reading by priority, then by age.
 */
data class RelayMessageEntity(
    @PrimaryKey val msgUuidHex: String,
    val destinationIdHex: String,
    val ttl: Int,
    val priority: RelayPriority,
    val tsSeconds: Long,
    /** Path of the payload file. */
    val payloadPath: String,
    /** Cached payload length in bytes. */
    val sizeBytes: Long,
    val receivedAtMs: Long,
)
