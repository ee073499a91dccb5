/*
 * Stores each reader's read timestamp for a chat as a server variable under the path
 * "reads_<chatId>", with one variable per reader. The variable is named by the reader's email,
 * rewritten with word tokens in place of "@" and ".". markRead writes one reader's value.
 * syncReadReceipts fetches every variable under the chat path and turns the names back into
 * emails. Both methods swallow errors instead of throwing.
 */
package com.priveno.chat.data.repository

import com.priveno.chat.data.api.ReForceClient
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Stores and fetches per-chat read timestamps as server variables,
 * keyed by a sanitized form of the reader's email.
 */
@Singleton
class ReadReceiptRepository @Inject constructor(
    private val client: ReForceClient,
) {
    /**
     * Yields an empty map on any exception, a non-"ok" status or a missing ".value" object.
     * Entries whose timestamp is absent, non-numeric or not above zero are dropped, because
     * optLong falls back to 0.
     */
    suspend fun syncReadReceipts(chatId: String): Map<String, Long> = runCatching {
        val response = client.sendAuthenticated(
            JSONObject()
                .put(".command", "getAllVariables")
                .put("path", "reads_$chatId"),
        )
        if (response.optString(".status") != "ok") return emptyMap()
        val value = response.optJSONObject(".value") ?: return emptyMap()
        buildMap {
            val keys = value.keys()
            while (keys.hasNext()) {
                val sanitized = keys.next()
                val timestamp = value.optLong(sanitized, 0L)
                if (timestamp > 0L) put(desanitize(sanitized), timestamp)
            }
        }
    }.getOrDefault(emptyMap())

    /**
     * Any failure is discarded, and the response is never checked, so callers cannot tell whether
     * the write took effect.
     */
    suspend fun markRead(chatId: String, email: String, timestampMs: Long) {
        runCatching {
            client.sendAuthenticated(
                JSONObject()
                    .put(".command", "setVariable")
                    .put("path", "reads_$chatId/${sanitize(email)}")
                    .put("value", timestampMs),
            )
        }
    }

    private fun sanitize(email: String): String =
        email.replace("@", "_at_").replace(".", "_dot_")

    private fun desanitize(value: String): String =
        value.replace("_at_", "@").replace("_dot_", ".")
}
