/*
 * Room queries over the chats table. They provide Flows for the chat list and a single chat,
 * one-shot reads, and single-column updates for the unread count, missed calls, local alias and
 * list preview. The list puts the most recent chat first.
 */
package com.priveno.chat.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.priveno.chat.data.db.entity.ChatEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Chats without a message sort by updatedAt: chat A (lastMessageAt null, updatedAt 500) comes
     * before chat B (lastMessageAt 300).
     */
    @Query("SELECT * FROM chats ORDER BY COALESCE(lastMessageAt, updatedAt) DESC")
    fun observeAll(): Flow<List<ChatEntity>>

    @Query("SELECT * FROM chats WHERE id = :chatId")
    fun observeById(chatId: String): Flow<ChatEntity?>

    @Query("SELECT * FROM chats WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): ChatEntity?

    @Query("SELECT * FROM chats")
    suspend fun getAll(): List<ChatEntity>

    /** A true upsert: an existing row is updated in place, so its messages are kept. */
    @Upsert
    suspend fun upsert(chat: ChatEntity)

    @Query("UPDATE chats SET unreadCount = 0 WHERE id = :chatId")
    suspend fun clearUnread(chatId: String)

    @Query("UPDATE chats SET missedCallAt = NULL, missedCallFrom = NULL WHERE id = :chatId")
    suspend fun clearMissedCall(chatId: String)

    /**
     * Overwrites both columns, so each chat keeps only its latest missed call.
     */
    @Query("UPDATE chats SET missedCallAt = :ts, missedCallFrom = :from WHERE id = :chatId")
    suspend fun markMissedCall(chatId: String, ts: Long, from: String)

    @Query("UPDATE chats SET localAlias = :alias WHERE id = :chatId")
    suspend fun setLocalAlias(chatId: String, alias: String?)

    @Query("DELETE FROM chats WHERE id = :chatId")
    suspend fun delete(chatId: String)

    /** Sets the list preview; lastMessageAt never moves backwards. */
    @Query(
        "UPDATE chats SET lastMessageText = :text, lastMessageAt = MAX(COALESCE(lastMessageAt, 0), :at), " +
            "unreadCount = unreadCount + :addUnread WHERE id = :chatId"
    )
    /**
     * Only the timestamp is guarded; text and unread count change on every call. With
     * lastMessageAt 1000 and at 900 the time stays 1000, and a null lastMessageAt counts as 0, so
     * the first call stores at.
     */
    suspend fun updateLastMessage(chatId: String, text: String?, at: Long, addUnread: Int)
}
