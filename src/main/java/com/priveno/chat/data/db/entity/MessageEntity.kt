/*
 * Room row for one chat message, linked by foreign keys to its chat and sender; reply details are
 * copied onto the row rather than joined.
 */
package com.priveno.chat.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.Companion.CASCADE
import androidx.room.ForeignKey.Companion.RESTRICT
import androidx.room.Index
import androidx.room.PrimaryKey
import com.priveno.chat.data.model.MessageStatus

/**
 * CASCADE drops a chat's messages along with the chat, while RESTRICT makes deleting a user fail
 * as long as any message names them.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(ChatEntity::class, ["id"], ["chatId"], onDelete = CASCADE),
        ForeignKey(UserEntity::class, ["id"], ["senderUserId"], onDelete = RESTRICT),
    ],
    indices = [
        Index(value = ["chatId", "createdAt"]),
        Index(value = ["chatId", "id"]),
    ],
)
/**
 * clientMessageId has a plain, non-unique index, so the table itself does not reject repeated
 * values.
 */
data class MessageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(index = true) val clientMessageId: String,
    val chatId: String,
    val senderUserId: String,
    val text: String?,
    val status: MessageStatus,
    val createdAt: Long,
    val serverReceivedAt: Long?,
    val editedAt: Long?,
    val deletedAt: Long?,
    val attachmentsJson: String? = null,
    val reactionsJson: String = "{}",
    /** Reply/quote metadata, stored denormalised on the message. */
    val replyToId: String? = null,
    val replyToFrom: String? = null,
    val replyToText: String? = null,
)
