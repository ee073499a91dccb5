package com.priveno.chat.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import com.priveno.chat.data.db.entity.UserEntity

@Dao
interface UserDao {
    /** A true upsert: messages point at users with ON DELETE RESTRICT. */
    @Upsert
    suspend fun upsert(user: UserEntity)

    /** Adds a placeholder row for a message sender; an existing row is left as it is. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(user: UserEntity)

    @Query("SELECT * FROM users WHERE id = :id")
    suspend fun getById(id: String): UserEntity?

    /** Rows whose e-mail equals [email] up to letter case. */
    @Query("SELECT * FROM users WHERE lower(email) = lower(:email)")
    suspend fun getByEmailIgnoreCase(email: String): List<UserEntity>
}
