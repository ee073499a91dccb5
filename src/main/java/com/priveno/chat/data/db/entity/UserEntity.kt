/*
 * Room row for a user, keyed by id, where the unique index allows at most one row per email.
 */
package com.priveno.chat.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "users", indices = [Index(value = ["email"], unique = true)])
data class UserEntity(
    @PrimaryKey val id: String,
    val email: String,
    val displayName: String,
    val avatarUrl: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
