package com.priveno.chat.data.repository

import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.fcm.FCMSender
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Call signalling over the server's chat:call* commands. The LiveKit room itself is joined by
 * LiveKitCallViewModel with the token from [getToken].
 */
@Singleton
class CallRepository @Inject constructor(
    private val client: ReForceClient,
    private val fcmSender: FCMSender,
) {
    /** One call listed by the server; [ts] is in seconds. */
    data class CallInfo(
        val groupId: String,
        val from: String,
        val roomId: String,
        val mode: String,
        val ts: Long,
        val callId: String,
        val state: CallState,
    )

    enum class CallState { INCOMING, OUTGOING_RINGING, ACCEPTED, ACTIVE }

    data class CallToken(val url: String, val token: String)

    companion object {
        /** One room per chat, so whoever places or joins the chat's call meets in the same room. */
        fun groupRoomId(chatId: String): String = "chat_$chatId"
    }

    /** Calls of every group the user belongs to, keyed by groupId. */
    suspend fun getAllActiveCalls(): Map<String, CallInfo> {
        val me = client.getCurrentEmail() ?: return emptyMap()
        val calls = command(JSONObject().put(".command", "chat:calls").put("user", me))
            .optJSONArray("calls") ?: return emptyMap()
        return (0 until calls.length()).map { calls.getJSONObject(it) }.associate { c ->
            val from = c.optString("from")
            val state = when {
                c.optString("state") == "active" -> CallState.ACTIVE
                from.equals(me, ignoreCase = true) -> CallState.OUTGOING_RINGING
                else -> CallState.INCOMING
            }
            c.optString("groupId") to CallInfo(
                c.optString("groupId"), from, c.optString("roomId"), c.optString("mode"),
                c.optLong("ts"), c.optString("callId"), state,
            )
        }
    }

    /** An unanswered lookup reads as active, so a network hiccup never tears a call down. */
    suspend fun isRoomActive(roomId: String): Boolean = runCatching {
        command(JSONObject().put(".command", "chat:room_active").put("roomId", roomId)).optBoolean("result")
    }.getOrDefault(true)

    /** Rings the chat's other members; returns the new call id, or null when the server refused. */
    suspend fun startCall(chatId: String, callerEmail: String, roomId: String, mode: String): String? {
        val callId = UUID.randomUUID().toString()
        // The caller's own name for the chat means nothing to the callee, so the caller is named.
        return fcmSender.notifyGroupCall(
            chatId, callerEmail, callerEmail, roomId, mode, System.currentTimeMillis() / 1000, callId,
        ).getOrNull()?.takeIf { it.optString(".status") == "ok" }?.let { callId }
    }

    suspend fun endCall(callId: String, groupId: String) {
        fcmSender.notifyCallEnd(groupId, callId, client.getCurrentEmail() ?: "")
    }

    suspend fun acceptCall(callId: String, groupId: String) {
        fcmSender.notifyCallAccept(groupId, callId, client.getCurrentEmail() ?: "")
    }

    suspend fun declineCall(callId: String, groupId: String) {
        fcmSender.notifyCallDecline(groupId, callId, client.getCurrentEmail() ?: "")
    }

    suspend fun getToken(roomId: String, userId: String): CallToken {
        val resp = command(JSONObject().put(".command", "chat:call_token").put("roomId", roomId).put("user", userId))
        return CallToken(resp.getString("url"), resp.getString("token"))
    }

    /** {state: ringing|active|ended|none, callId, roomId}, or null when the server can't be asked. */
    suspend fun pollCallState(groupId: String): JSONObject? = runCatching {
        command(JSONObject().put(".command", "chat:call_state").put("groupId", groupId))
    }.getOrNull()

    private suspend fun command(cmd: JSONObject): JSONObject {
        val resp = client.sendAuthenticated(cmd)
        check(resp.optString(".status") == "ok") { "${cmd.optString(".command")}: ${resp.optString(".reason")}" }
        return resp
    }
}
