package com.priveno.chat.data.api

import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.priveno.chat.data.repository.ChatRepository
import com.priveno.chat.util.Hosts
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

val KEY_SESSION = stringPreferencesKey("session")
val KEY_PASSWORD = stringPreferencesKey("password")
val KEY_CURRENT_EMAIL = stringPreferencesKey("current_email")

private const val API_URL = "https://reforce.example/api"

/**
 * Client of the ReForce command server: every command is a JSON object POSTed to [API_URL], the
 * answer a JSON object whose ".status" is "ok", "error" (with ".reason") or "unauthorized".
 */
@Singleton
class ReForceClient @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val http: OkHttpClient
) {
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when the server rejects the session and the silent re-login is turned down too. */
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

    /** Sends [cmd] as it is; a transport failure throws an IOException. */
    suspend fun send(cmd: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val body = cmd.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(Hosts.url(API_URL)).post(body).build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            JSONObject(resp.body!!.string())
        }
    }

    /** Sends [cmd] with the stored session; re-logs in silently once when the session is rejected. */
    suspend fun sendAuthenticated(cmd: JSONObject): JSONObject {
        val session = session()?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("Not authenticated")
        val resp = send(cmd.put("session", session))
        if (resp.optString(".status") != "unauthorized") return resp
        if (relogin()) {
            val retry = send(cmd.put("session", session()))
            if (retry.optString(".status") != "unauthorized") return retry
            _sessionExpired.tryEmit(Unit)
        }
        throw IllegalStateException("Not authenticated")
    }

    suspend fun session(): String? = dataStore.data.first()[KEY_SESSION]

    suspend fun getCurrentEmail(): String? = dataStore.data.first()[KEY_CURRENT_EMAIL]

    /** Silent re-login with the stored e-mail and password; false when it cannot be done. */
    suspend fun refreshSession(): Boolean = try { relogin() } catch (e: IOException) { false }

    /** The server turning the stored credentials down (or there being none) ends the session. */
    private suspend fun relogin(): Boolean {
        val prefs = dataStore.data.first()
        val email = prefs[KEY_CURRENT_EMAIL]
        val password = prefs[KEY_PASSWORD]
        val resp = if (email == null || password == null) null else send(JSONObject().apply {
            put(".command", "verifyPassword")
            put("path", "users")
            put("user", email)
            put("password", password)
        })
        if (resp == null || resp.optString(".status") != "ok" || !resp.optBoolean("result")) {
            _sessionExpired.tryEmit(Unit)
            return false
        }
        dataStore.edit { it[KEY_SESSION] = resp.optString("session") }
        return true
    }

    /** Profile hash of the signed-in user (users/<hash> variables); null when signed out. */
    suspend fun ensureUserHash(): String? = getCurrentEmail()?.let { ChatRepository.profileHash(it.lowercase()) }

    /** Text of a file from the answer to a "read" command; null when it could not be read. */
    fun parseFileContent(resp: JSONObject): String? {
        if (resp.optString(".status") != "ok" || !resp.has("content")) return null
        return String(Base64.decode(resp.optString("content"), Base64.NO_WRAP), Charsets.UTF_8)
    }

    fun encodeContent(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    suspend fun writeFile(path: String, bytes: ByteArray): Boolean = ok(JSONObject().apply {
        put(".command", "write")
        put("path", path)
        put("content", Base64.encodeToString(bytes, Base64.NO_WRAP))
    })

    /** Server-side resize to a JPEG of at most [width]×[height]; Base64 of it, or null. */
    suspend fun resizeImage(base64: String, width: Int, height: Int): String? {
        val resp = sendAuthenticated(JSONObject().apply {
            put(".command", "resizeImage")
            put("image", base64)
            put("width", width)
            put("height", height)
        })
        return resp.optString("image").takeIf { resp.optString(".status") == "ok" && it.isNotEmpty() }
    }

    suspend fun concat(parts: List<String>, destPath: String): Boolean = ok(JSONObject().apply {
        put(".command", "concat")
        put("parts", JSONArray(parts))
        put("path", destPath)
    })

    suspend fun deleteFile(path: String): Boolean = ok(JSONObject().apply {
        put(".command", "delete")
        put("path", path)
    })

    private suspend fun ok(cmd: JSONObject): Boolean = sendAuthenticated(cmd).optString(".status") == "ok"
}
