/*
 * Room record of relay message UUIDs already handled, used to spot duplicates. A repeat insert
 * replaces the row and so refreshes its seenAtMs, and old rows are pruned by age.
 */
package com.priveno.chat.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priveno.chat.data.db.entity.RelaySeenEntity

@Dao
interface RelaySeenDao {
    @Query("SELECT EXISTS(SELECT 1 FROM relay_seen WHERE msgUuidHex = :msgUuidHex)")
    suspend fun exists(msgUuidHex: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: RelaySeenEntity)

    /**
     * Strict less-than: a row seen exactly at cutoffMs is kept.
     */
    @Query("DELETE FROM relay_seen WHERE seenAtMs < :cutoffMs")
    suspend fun deleteOlderThan(cutoffMs: Long)
}
