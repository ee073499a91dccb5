package com.priveno.chat.data.db.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * Dedup table for the relay engine.
 */
@Entity(
    tableName = "relay_seen",
    primaryKeys = ["msgUuidHex"],
    indices = [Index(value = ["seenAtMs"])],
)
/**
 * One row per envelope id; the seenAtMs index lets old entries be found by age.
 */
data class RelaySeenEntity(
    val msgUuidHex: String,
    /** Time the envelope was seen, in milliseconds. */
    val seenAtMs: Long,
)
