/*
 * Records and reads online presence through server variables. sendHeartbeat writes the current
 * server-clock second under sw_presence/<email>, and getPresence fetches that whole namespace in
 * one call and marks an email online when its second is at most 15 old. Both use ClockSync, so
 * writer and reader compare the same clock; a device stays online only while it repeats heartbeats
 * within that window.
 */
package com.priveno.chat.data.repository

import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.snc.ClockSync
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

private const val PRESENCE_NS      = "sw_presence"
private const val PRESENCE_TTL_SEC = 15

@Singleton
class PresenceRepository @Inject constructor(
    private val client: ReForceClient,
) {
    /**
     * Write this device's presence timestamp to the shared server namespace.
     */
    suspend fun sendHeartbeat(): Result<Unit> = runCatching {
        // With no signed-in email this returns success without writing anything.
        val myEmail = client.getCurrentEmail() ?: return@runCatching
        val nowSec  = ClockSync.nowMillis() / 1000
        client.sendAuthenticated(JSONObject().apply {
            put(".command", "setVariable")
            put("path",  "$PRESENCE_NS/$myEmail")
            put("value", nowSec)
        })
    }

    /**
     * Read presence for a list of emails.
     * Returns a map of email → isOnline (timestamp within [PRESENCE_TTL_SEC] seconds).
     */
    suspend fun getPresence(emails: List<String>): Map<String, Boolean> {
        if (emails.isEmpty()) return emptyMap()
        val resp = runCatching {
            client.sendAuthenticated(JSONObject().apply {
                put(".command", "getAllVariables")
                put("path",     PRESENCE_NS)
            })
        }.getOrNull() ?: return emptyMap()
        // Any failure here yields an empty map, so callers get no entries rather than false ones.
        if (resp.optString(".status") != "ok") return emptyMap()
        val value = resp.optJSONObject(".value") ?: return emptyMap()
        val nowSec = ClockSync.nowMillis() / 1000
        return emails.associateWith { email ->
            val ts = value.optLong(email, 0L)
            // A missing entry reads as 0 and counts as offline; at now 1000, a stored 985 gives 15
            // (online) and 984 gives 16 (offline).
            ts > 0 && (nowSec - ts) <= PRESENCE_TTL_SEC
        }
    }
}
