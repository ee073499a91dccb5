/*
 * Room queue of relay envelopes waiting to be sent on, keyed by message UUID hex. Envelopes are
 * read in send order, inserted with replace, and looked up or removed by UUID.
 */
package com.priveno.chat.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priveno.chat.data.db.entity.RelayMessageEntity

@Dao
interface RelayMessageDao {
    /**
     * Lower priority value first, then the oldest tsSeconds within the same priority.
     */
    @Query("SELECT * FROM relay_messages ORDER BY priority, tsSeconds")
    suspend fun getAll(): List<RelayMessageEntity>

    /** Re-enqueueing the same envelope replaces its row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: RelayMessageEntity)

    @Query("SELECT * FROM relay_messages WHERE msgUuidHex = :msgUuidHex")
    suspend fun getByUuid(msgUuidHex: String): RelayMessageEntity?

    @Query("DELETE FROM relay_messages WHERE msgUuidHex = :msgUuidHex")
    suspend fun deleteByUuid(msgUuidHex: String)
}
