/*
 * Room access to the messages table. It covers per-chat reads in display order, lookups by id or
 * by sender plus client id, the outbox of own unconfirmed messages and status changes between
 * PENDING and FAILED. It also has cleanup queries for rows with no content or a blank sender, and
 * deletes by id.
 */
package com.priveno.chat.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.priveno.chat.data.db.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Sorting on id after createdAt keeps messages with the same timestamp in a fixed order
     * between emissions.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAt, id")
    fun observeByChat(chatId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAt, id")
    suspend fun getByChat(chatId: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun getById(id: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE senderUserId = :senderUserId AND clientMessageId = :clientMessageId LIMIT 1")
    suspend fun getByClientId(senderUserId: String, clientMessageId: String): MessageEntity?

    @Query("SELECT MAX(createdAt) FROM messages WHERE chatId = :chatId")
    suspend fun newestCreatedAt(chatId: String): Long?

    @Upsert
    suspend fun upsert(message: MessageEntity)

    /** Own messages the server has not confirmed yet (outbox). */
    @Query("SELECT * FROM messages WHERE senderUserId = :senderUserId AND status IN ('PENDING', 'FAILED') ORDER BY createdAt")
    suspend fun getUnsent(senderUserId: String): List<MessageEntity>

    /** Own pending messages whose attachment is still a local file (org.json writes "/" as "\/"). */
    @Query("SELECT * FROM messages WHERE senderUserId = :senderUserId AND status = 'PENDING' AND attachmentsJson LIKE '%\"file:%'")
    suspend fun getPendingLocalUploads(senderUserId: String): List<MessageEntity>

    /**
     * Matches every row with this sender and client id; when none matches, nothing changes.
     */
    @Query("UPDATE messages SET status = 'FAILED' WHERE senderUserId = :senderUserId AND clientMessageId = :clientMessageId")
    suspend fun markFailed(senderUserId: String, clientMessageId: String)

    @Query("UPDATE messages SET status = 'PENDING' WHERE senderUserId = :senderUserId AND clientMessageId = :clientMessageId")
    suspend fun markPending(senderUserId: String, clientMessageId: String)

    /**
     * sinceMs is inclusive, and deleted messages are left out.
     */
    @Query("SELECT * FROM messages WHERE createdAt >= :sinceMs AND deletedAt IS NULL ORDER BY createdAt")
    suspend fun getSince(sinceMs: Long): List<MessageEntity>

    /** Rows with nothing to show: no text, not deleted, no attachment. */
    @Query("SELECT id FROM messages WHERE text IS NULL AND deletedAt IS NULL AND (attachmentsJson IS NULL OR attachmentsJson = '[]')")
    suspend fun getUnreadableIds(): List<String>

    /**
     * The string 'null' is compared as text; a sender column that holds SQL NULL is not matched by
     * IN.
     */
    @Query("SELECT * FROM messages WHERE senderUserId IN ('', 'null')")
    suspend fun getWithNullSender(): List<MessageEntity>

    /**
     * Each sender id appears once, whatever the number of its messages.
     */
    @Query("SELECT DISTINCT senderUserId FROM messages")
    suspend fun getSenderIds(): List<String>

    /**
     * Ids with no row are ignored.
     */
    @Query("DELETE FROM messages WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)
}
