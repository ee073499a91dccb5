package com.priveno.chat.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per chat (direct chat or group). [peerId] is the peer's e-mail for a direct chat and ""
 * for a group. A local alias, when set, is shown instead of [peerDisplayName].
 */
@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: String,
    val peerId: String,
    val peerDisplayName: String,
    val lastMessageText: String?,
    val lastMessageAt: Long?,
    val unreadCount: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val isGroup: Boolean,
    val isAdmin: Boolean,
    val localAlias: String? = null,
    /** Last call missed in this chat (ms) and its caller; cleared when the chat is opened. */
    val missedCallAt: Long? = null,
    val missedCallFrom: String? = null,
) {
    val displayName: String get() = localAlias ?: peerDisplayName
}
