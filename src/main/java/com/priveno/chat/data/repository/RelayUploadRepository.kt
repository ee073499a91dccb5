/*
 * Uploads every message in the local relay queue, sending one authenticated request per message.
 * Ids are hex-encoded and the payload is Base64 without line wraps. A message leaves the queue
 * only when its submit returns status "ok". Exceptions are logged, while non-"ok" replies keep the
 * message silently, so both cases are retried on the next flush.
 */
package com.priveno.chat.data.repository

import android.util.Base64
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.relay.RoomRelayQueue
import com.priveno.chat.data.relay.toRelayHex
import com.priveno.chat.util.Logger
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Submits queued relay messages to the server via `relay:submit` and
 * removes each one from the local queue once the server accepts it.
 */
@Singleton
class RelayUploadRepository @Inject constructor(
    private val client: ReForceClient,
    private val relayQueue: RoomRelayQueue,
) {
    suspend fun flushQueueToServer() {
        relayQueue.allMessages().forEach { message ->
            val id = message.header.msgUuid.toRelayHex()
            // Failure of one message does not stop the loop, so the rest are still attempted.
            runCatching {
                val response = client.sendAuthenticated(
                    JSONObject()
                        .put(".command", "relay:submit")
                        .put("destinationId", message.header.destinationId.toRelayHex())
                        .put("msgUuid", id)
                        .put("ttl", message.header.ttl)
                        .put("ts", message.header.tsSeconds)
                        .put("payload", Base64.encodeToString(message.payload, Base64.NO_WRAP)),
                )
                response.optString(".status") == "ok"
            }.onFailure { error ->
                Logger.w("RelayUpload", "submit failed for $id: $error")
            }.getOrNull()?.takeIf { it }?.let {
                // Removal uses the same hex id that was sent as msgUuid.
                relayQueue.remove(id)
            }
        }
    }
}
