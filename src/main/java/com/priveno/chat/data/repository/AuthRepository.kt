/*
 * Handles account sign-up, sign-in, password reset and sign-out by sending JSON commands through
 * ReForceClient and keeping the session, email and password in the preferences DataStore. Register
 * and login both check the reply's .status and result fields, then call persistSession, which
 * writes those preferences and upserts a matching UserEntity into Room. The suspending actions
 * register, login, sendPasswordResetEmail and changePassword wrap their work in runCatching, so
 * any thrown error reaches callers as Result.failure.
 */
package com.priveno.chat.data.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.priveno.chat.data.api.KEY_CURRENT_EMAIL
import com.priveno.chat.data.api.KEY_PASSWORD
import com.priveno.chat.data.api.KEY_SESSION
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.db.dao.UserDao
import com.priveno.chat.data.db.entity.UserEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

@Singleton
class AuthRepository @Inject constructor(
    private val client: ReForceClient,
    private val dataStore: DataStore<Preferences>,
    private val userDao: UserDao
) {
    /**
     * Emits the stored email as the user id on every preference change; a missing key and the
     * literal text "null" both give null.
     */
    fun getCurrentUserId(): Flow<String?> = dataStore.data.map {
        it[KEY_CURRENT_EMAIL]?.takeIf { id -> id != "null" }
    }

    /**
     * Creates the account and saves the session, then tries the profile write; only addUser and
     * persisting decide the Result.
     */
    suspend fun register(displayName: String, email: String, password: String): Result<Unit> = runCatching {
        val cmd = JSONObject().apply {
            put(".command", "addUser")
            put("path", "users")
            put("user", email)
            put("password", password)
        }
        val resp = client.send(cmd)
        if (resp.optString(".status") != "ok" || !resp.optBoolean("result")) {
            // Uses the server's .reason when it is not blank, otherwise a generic message.
            throw Exception(resp.optString(".reason").ifBlank { "User may already exist" })
        }
        // Stores the session before the authenticated profile write that follows.
        persistSession(resp.optString("session"), email, password, displayName)
        // The chosen name goes to the profile, where names are read from; the account stands either way.
        runCatching {
            client.sendAuthenticated(JSONObject().apply {
                put(".command", "setAllVariables")
                put("path", "users/${client.ensureUserHash()}")
                put("value", JSONObject().put("email", email).put("firstName", displayName))
            })
        }
    }

    suspend fun login(email: String, password: String): Result<Unit> = runCatching {
        val cmd = JSONObject().apply {
            put(".command", "verifyPassword")
            put("path", "users")
            put("user", email)
            put("password", password)
        }
        val resp = client.send(cmd)
        // A non-ok status and a false result give the same message.
        if (resp.optString(".status") != "ok" || !resp.optBoolean("result")) {
            throw Exception("Login failed")
        }
        // No display name is passed, so the cached profile takes the part of the email before '@'.
        persistSession(resp.optString("session"), email, password)
    }

    // Sends password reset code via ReForce server email API.
    suspend fun sendPasswordResetEmail(email: String, code: String): Result<Unit> = runCatching {
        val cmd = JSONObject().apply {
            put(".command", "sendEmail")
            put("to", email)
            put("subject", "Priveno — password reset code")
            put("text", "Your password reset code: $code\n\nThis code expires in 10 minutes.\nIf you did not request this, ignore this email.")
        }
        val resp = client.send(cmd)
        // Only .status is checked here.
        if (resp.optString(".status") != "ok") throw Exception("Email send failed")
    }

    suspend fun changePassword(email: String, newPassword: String): Result<Unit> = runCatching {
        val cmd = JSONObject().apply {
            put(".command", "changePassword")
            put("path", "users")
            put("user", email)
            put("password", newPassword)
        }
        val resp = client.send(cmd)
        // Success depends only on .status being ok; the result field is not read.
        if (resp.optString(".status") != "ok") throw Exception("Change password failed")
    }

    suspend fun refreshSession(): Boolean = client.refreshSession()

    /**
     * Clears the three stored keys, so getCurrentUserId then emits null; the Room profile row
     * stays.
     */
    suspend fun logout() {
        dataStore.edit {
            it.remove(KEY_SESSION)
            it.remove(KEY_CURRENT_EMAIL)
            it.remove(KEY_PASSWORD)
        }
    }

    private suspend fun persistSession(
        session: String, email: String, password: String = "", displayName: String = email.substringBefore('@')
    ) {
        dataStore.edit {
            it[KEY_SESSION] = session
            it[KEY_CURRENT_EMAIL] = email
            // A blank password leaves any earlier stored password in place.
            if (password.isNotBlank()) it[KEY_PASSWORD] = password
        }
        // Cache own profile in Room
        val now = System.currentTimeMillis()
        // Keyed by email, so a repeat login overwrites the same row and resets createdAt to now.
        userDao.upsert(
            UserEntity(
                id = email,
                email = email,
                displayName = displayName,
                avatarUrl = null,
                createdAt = now,
                updatedAt = now
            )
        )
    }
}
