/*
 * Loads and uploads avatar JPEGs through ReForceClient's read, resize and write commands, with one
 * path scheme for users and one for groups. load serves from the bitmap cache; otherwise it skips
 * the server for a minute after a failed read and records a new miss on failure. upload reads the
 * chosen Uri, asks the server to shrink it, writes the result, and then forgets the path so the
 * next load fetches the new file. Both maps are keyed by server path.
 */
package com.priveno.chat.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.util.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Avatars are JPEG files on the server: users/<profileHash>/avatar.jpg for a user and
 * chats/<chatId>/avatar.jpg for a group, resized by the server before upload. Loaded bitmaps are
 * cached in memory; a missing avatar is asked for again after a minute.
 */
@Singleton
class AvatarRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: ReForceClient,
) {
    /**
     * Each loaded bitmap stays here until forget removes its path; nothing else evicts entries.
     */
    private val cache = ConcurrentHashMap<String, Bitmap>()
    /**
     * Time in ms of the last failed load per path.
     */
    private val misses = ConcurrentHashMap<String, Long>()

    suspend fun loadAvatar(email: String): Bitmap? = load(userPath(email))

    suspend fun uploadAvatar(email: String, uri: Uri): Boolean = upload(userPath(email), uri)

    fun invalidate(email: String) = forget(userPath(email))

    suspend fun loadGroupAvatar(chatId: String): Bitmap? = load(groupPath(chatId))

    suspend fun uploadGroupAvatar(chatId: String, uri: Uri): Boolean = upload(groupPath(chatId), uri)

    fun invalidateGroup(chatId: String) = forget(groupPath(chatId))

    private suspend fun load(path: String): Bitmap? = withContext(Dispatchers.IO) {
        cache[path]?.let { return@withContext it }
        // With no recorded miss the elapsed time is measured from 0, so the request goes out. A
        // miss at t=1000 followed by a call at t=30000 gives 29000 < 60000, so null is returned
        // without a request.
        if (System.currentTimeMillis() - (misses[path] ?: 0L) < MISS_RETRY_MS) return@withContext null
        val bitmap = runCatching {
            val resp = client.sendAuthenticated(JSONObject().apply {
                put(".command", "read")
                put("path", path)
            })
            // A non-ok status counts as a miss, and so does decodeByteArray returning null for
            // bytes it cannot decode.
            if (resp.optString(".status") != "ok") return@runCatching null
            val bytes = Base64.decode(resp.optString("content"), Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.onFailure { Logger.w("Avatar", "load $path: $it") }.getOrNull()
        if (bitmap != null) cache[path] = bitmap else misses[path] = System.currentTimeMillis()
        bitmap
    }

    private suspend fun upload(path: String, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // A Uri that opens no stream gives false without calling the server.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching false
            val resized = client.resizeImage(Base64.encodeToString(bytes, Base64.NO_WRAP), AVATAR_SIZE, AVATAR_SIZE)
            // If the server does not return a resized image, the original bytes are written
            // unchanged.
            client.writeFile(path, resized?.let { Base64.decode(it, Base64.NO_WRAP) } ?: bytes)
        }.onFailure { Logger.e("Avatar", "upload $path failed", it) }.getOrDefault(false).also { forget(path) }
    }

    /**
     * Clearing the miss as well lets the next load go to the server at once, without the
     * one-minute wait.
     */
    private fun forget(path: String) {
        cache.remove(path)
        misses.remove(path)
    }

    private fun userPath(email: String) = "users/${ChatRepository.profileHash(email.trim().lowercase())}/avatar.jpg"

    private fun groupPath(chatId: String) = "chats/$chatId/avatar.jpg"

    private companion object {
        const val AVATAR_SIZE = 256
        const val MISS_RETRY_MS = 60_000L
    }
}
