package com.priveno.chat.data.relay

/**
 * Queue-capacity policy for [RoomRelayQueue]. Pure and side-effect-free: given the
 * current queue and an incoming payload, decides which messages must be evicted to stay within
 * the global capacity budget.
 *
 * Large opaque media payloads (priority [RelayPriority.MEDIA]) are evicted first, then the oldest
 * remaining messages. Messages already older than [MAX_AGE_MS] are always evicted.
 */
object RelayQueuePolicy {
    /** Drop-dead age for any queued message; matches [RoomSeenSet] dedup retention. */
    const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    /** Hard budget across the entire relay queue. */
    const val MAX_QUEUE_BYTES = 1_000_000_000L

    /**
     * Strictly greater than: an item exactly MAX_AGE_MS old is still live.
     */
    fun isExpired(item: RelayQueueItem, nowMs: Long): Boolean =
        nowMs - item.receivedAtMs > MAX_AGE_MS

    /**
     * Returns the subset of [existing] that must be removed so the queue has room for an
     * incoming item of [incomingSizeBytes]. Expired items are always included.
     */
    fun selectEvictions(
        existing: List<RelayQueueItem>,
        incomingSizeBytes: Long,
        nowMs: Long,
    ): List<RelayQueueItem> {
        // Expired items are returned even when the queue has spare room.
        val expired = existing.filter { isExpired(it, nowMs) }
        val expiredUuids = expired.map { it.msgUuidHex }.toSet()
        val liveItems = existing.filter { it.msgUuidHex !in expiredUuids }

        // Counts only live items plus the incoming one, since expired items are removed anyway.
        var bytesAfterExpiry = liveItems.sumOf { it.sizeBytes } + incomingSizeBytes
        if (bytesAfterExpiry <= MAX_QUEUE_BYTES) return expired

        // Among live items, evict MEDIA first then oldest-first within each priority bucket.
        val ordered = liveItems.sortedWith(
            compareBy(
                { if (it.priority == RelayPriority.MEDIA) 0 else 1 },
                { it.receivedAtMs },
            )
        )
        // Stops as soon as the total fits, so it evicts the fewest items in this order; e.g. 1.2
        // GB total with a 300 MB MEDIA item first evicts just that item.
        val additional = mutableListOf<RelayQueueItem>()
        for (candidate in ordered) {
            // Checked before adding, so the loop may end with nothing added only if the total
            // already fits.
            if (bytesAfterExpiry <= MAX_QUEUE_BYTES) break
            additional.add(candidate)
            bytesAfterExpiry -= candidate.sizeBytes
        }
        return expired + additional
    }

    /** True if a single item of [sizeBytes] could ever fit into a queue with no current load. */
    fun fitsBudgetAtAll(sizeBytes: Long): Boolean = sizeBytes <= MAX_QUEUE_BYTES
}
