package com.priveno.chat.fcm

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.priveno.chat.data.api.ReForceClient
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Each notify method sends one authenticated command through the Re:Force client, named by its
 * ".command" field, with the chat id under the "groupId" key.
 */
@Singleton
class FCMSender @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: ReForceClient
) {
    // The token saved last, sent again when the connection returns to normal
    @Volatile private var lastToken: String? = null

    /**
     * Send a group call notification via server.
     * roomId = room name for the call.
     *
     * Routes through the Re:Force server's chat:call command.
     */
    suspend fun notifyGroupCall(
        chatId: String,
        chatName: String,
        callerEmail: String,
        roomId: String,
        mode: String,
        ts: Long,
        callId: String = ""
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        // Any exception, including one from sendAuthenticated, becomes a failed Result and is
        // logged, so callers must inspect the Result instead of catching.
        runCatching {
            val cmd = JSONObject().apply {
                put(".command", "chat:call")
                put("groupId", chatId)
                put("chatName", chatName)
                put("from", callerEmail)
                put("roomId", roomId)
                put("mode", mode)
                // The timestamp is sent as a string rather than a JSON number.
                put("ts", ts.toString())
                // An empty callId is sent as "" rather than left out, so the key is always
                // present.
                put("callId", callId)
            }
            client.sendAuthenticated(cmd)
        }.onFailure { Log.e("FCMSender", "notifyGroupCall failed", it) }
    }

    /**
     * Notify group members that the call has been cancelled by the caller.
     */
    suspend fun notifyGroupCallCancelled(
        chatId: String,
        callerEmail: String,
        callId: String = ""
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val cmd = JSONObject().apply {
                put(".command", "chat:call_cancel")
                put("groupId", chatId)
                put("from", callerEmail)
                put("callId", callId)
            }
            client.sendAuthenticated(cmd)
        }.onFailure { Log.e("FCMSender", "notifyGroupCallCancelled failed", it) }
    }

    /**
     * Notify that someone tapped Accept on a call.
     */
    suspend fun notifyCallAccept(
        chatId: String,
        callId: String,
        from: String
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val cmd = JSONObject().apply {
                put(".command", "chat:call_accept")
                put("groupId", chatId)
                put("callId", callId)
                put("from", from)
            }
            client.sendAuthenticated(cmd)
        }.onFailure { Log.e("FCMSender", "notifyCallAccept failed", it) }
    }

    /**
     * Notify that someone tapped Decline on a call.
     */
    suspend fun notifyCallDecline(
        chatId: String,
        callId: String,
        from: String
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val cmd = JSONObject().apply {
                put(".command", "chat:call_decline")
                put("groupId", chatId)
                put("callId", callId)
                put("from", from)
            }
            client.sendAuthenticated(cmd)
        }.onFailure { Log.e("FCMSender", "notifyCallDecline failed", it) }
    }

    /**
     * Notify group members that the call has ended.
     */
    suspend fun notifyCallEnd(
        chatId: String,
        callId: String,
        from: String
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val cmd = JSONObject().apply {
                put(".command", "chat:call_end")
                put("groupId", chatId)
                put("callId", callId)
                put("from", from)
            }
            client.sendAuthenticated(cmd)
        }.onFailure { Log.e("FCMSender", "notifyCallEnd failed", it) }
    }

    /**
     * Notify that a specific group has a new message from senderEmail.
     */
    suspend fun notifyGroupMessage(
        chatId: String,
        chatName: String,
        senderEmail: String,
        text: String
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val cmd = JSONObject().apply {
                put(".command", "chat:notify")
                put("groupId", chatId)
                put("chatName", chatName)
                put("from", senderEmail)
                // Message previews are cut to at most 200 characters; shorter text is sent whole,
                // and an empty string stays empty.
                put("text", text.take(200))
            }
            client.sendAuthenticated(cmd)
        }.onFailure { Log.e("FCMSender", "notifyGroupMessage failed", it) }
    }

    /**
     * Save a pre-obtained FCM token to ReForce for the current user.
     */
    suspend fun saveCurrentUserToken(token: String) {
        // Returns silently when no user is signed in; any failure from saveToken comes back as its
        // Result, which is dropped here.
        val myEmail = client.getCurrentEmail() ?: return
        saveToken(myEmail, token)
    }

    /**
     * Obtain the FCM token and save it to ReForce for the current user.
     */
    suspend fun registerToken(): Unit = withContext(Dispatchers.IO) {
        // With no signed-in user nothing is fetched or stored, and the call returns without
        // logging.
        val myEmail = client.getCurrentEmail() ?: return@withContext
        runCatching {
            // Tasks.await blocks the calling thread until Firebase delivers the token, which is
            // why this runs on Dispatchers.IO; a failed task throws and is logged by onFailure.
            val token = Tasks
                .await(FirebaseMessaging.getInstance().token)
            saveToken(myEmail, token)
        }.onFailure { Log.e("FCMSender", "registerToken failed", it) }
    }

    /**
     * Save a specific FCM token to ReForce.
     */
    suspend fun saveToken(email: String, token: String): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val hash = emailHash(email)
            val cmd = JSONObject().apply {
                put(".command", "write")
                put("path", "users/$hash/fcm_token.json")
                val contentObj = JSONObject().apply { put("token", token) }
                val contentStr = contentObj.toString()
                // The token JSON is serialised to a string first and passed through encodeContent
                // before being sent as the file body.
                put("content", client.encodeContent(contentStr))
            }
            // The server reply is discarded; the Result carries the Int that the log call, the last
            // expression, returns.
            client.sendAuthenticated(cmd)
            lastToken = token
            Log.d("FCMSender", "FCM token saved for $email")
        }.onFailure { Log.e("FCMSender", "saveToken failed", it) }
    }

    /** Saves the last token again for the current user (obtains it when none was saved yet). */
    suspend fun resendLastToken() {
        lastToken?.let { saveCurrentUserToken(it) } ?: registerToken()
    }

    private fun emailHash(email: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(email.lowercase().toByteArray())
        // "%02x" pads each byte to two digits, so a byte of 0x0a yields "0a" rather than "a" and
        // the hash always has 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
