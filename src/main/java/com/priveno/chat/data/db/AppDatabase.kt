/*
 * Room database holding the chats, messages, users, relay_messages and relay_seen tables, each
 * reached through its own DAO accessor. The schema is version 1, and exportSchema = false stops
 * Room from writing the schema to a file at build time.
 */
package com.priveno.chat.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.priveno.chat.data.db.dao.ChatDao
import com.priveno.chat.data.db.dao.MessageDao
import com.priveno.chat.data.db.dao.RelayMessageDao
import com.priveno.chat.data.db.dao.RelaySeenDao
import com.priveno.chat.data.db.dao.UserDao
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.db.entity.MessageEntity
import com.priveno.chat.data.db.entity.RelayMessageEntity
import com.priveno.chat.data.db.entity.RelaySeenEntity
import com.priveno.chat.data.db.entity.UserEntity

@Database(
    entities = [ChatEntity::class, MessageEntity::class, UserEntity::class, RelayMessageEntity::class, RelaySeenEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun userDao(): UserDao
    abstract fun messageDao(): MessageDao
    abstract fun relayMessageDao(): RelayMessageDao
    abstract fun relaySeenDao(): RelaySeenDao
}
