package com.priveno.chat.data.relay

/** Subset of queued metadata used for capacity accounting and eviction decisions. */
data class RelayQueueItem(
    val msgUuidHex: String,
    val sizeBytes: Long,
    val priority: RelayPriority,
    val receivedAtMs: Long,
)
