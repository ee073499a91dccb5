package com.priveno.chat.data.relay

import java.util.Collections

class InMemorySeenSet : SeenSet {
    /**
     * Each uuid maps to its last seen time, and access is synchronized so callers on different
     * threads can share one set.
     */
    private val seenAtMs = Collections.synchronizedMap(mutableMapOf<String, Long>())

    override suspend fun hasSeen(msgUuidHex: String): Boolean {
        return seenAtMs.containsKey(msgUuidHex)
    }

    override suspend fun markSeen(msgUuidHex: String, nowMs: Long) {
        seenAtMs[msgUuidHex] = nowMs
    }

    override suspend fun pruneExpired(nowMs: Long) {
        val cutoffMs = nowMs - RelayQueuePolicy.MAX_AGE_MS // 7 days
        // Entries older than seven days before nowMs are dropped, so those uuids are treated as
        // unseen again. removeIf holds the map's lock for the whole sweep.
        seenAtMs.entries.removeIf { it.value < cutoffMs }
    }
}
