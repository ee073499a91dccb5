/*
 * Records message UUIDs with the time they were marked seen, so repeats can be detected.
 */
package com.priveno.chat.data.relay

import com.priveno.chat.data.db.dao.RelaySeenDao
import com.priveno.chat.data.db.entity.RelaySeenEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RoomSeenSet @Inject constructor(
    private val dao: RelaySeenDao,
) : SeenSet {

    override suspend fun hasSeen(msgUuidHex: String): Boolean = dao.exists(msgUuidHex)

    override suspend fun markSeen(msgUuidHex: String, nowMs: Long) {
        dao.insert(RelaySeenEntity(msgUuidHex, nowMs))
    }

    override suspend fun pruneExpired(nowMs: Long) {
        // Records older than MAX_AGE_MS, the relay queue's expiry age, are dropped.
        dao.deleteOlderThan(nowMs - RelayQueuePolicy.MAX_AGE_MS)
    }
}
