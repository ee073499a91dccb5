package com.priveno.chat.data.repository

import android.net.Uri
import com.priveno.chat.data.api.ReForceClient
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class InviteRepository @Inject constructor(
    private val client: ReForceClient,
) {
    /**
     * Returns the invite token for a group, creating one if none exists.
     * The token is stored in chat_invites/{groupId}.txt.
     */
    suspend fun getOrCreateToken(groupId: String): String? {
        val path = "chat_invites/$groupId.txt"
        // Try to read existing
        val existing = client.parseFileContent(
            client.sendAuthenticated(JSONObject().apply {
                put(".command", "read"); put("path", path)
            })
        )?.trim()
        // A blank or missing file counts as no token, so a new one is minted and written over it.
        if (!existing.isNullOrBlank()) return existing
        // Create new token
        val token = (System.currentTimeMillis().toString(36) + (SecureRandom().nextLong() and Long.MAX_VALUE).toString(36))
        val ok = client.writeFile(path, token.toByteArray(Charsets.UTF_8))
        // Null means the write failed; the generated token is discarded rather than returned
        // unsaved.
        return if (ok) token else null
    }

    /**
     * Validate an invite token and join the group.
     * Returns Result<Unit> — on failure contains a readable message.
     */
    suspend fun acceptInvite(groupId: String, token: String, chatRepository: ChatRepository): Result<Unit> = runCatching {
        val path = "chat_invites/$groupId.txt"
        val stored = client.parseFileContent(
            client.sendAuthenticated(JSONObject().apply {
                put(".command", "read"); put("path", path)
            })
        )?.trim()
        // A missing file gives null, which never equals a token, so an absent invite is rejected.
        if (stored != token.trim()) throw Exception("Invite link is invalid or has expired")
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val groupInfo = chatRepository.getGroupInfo(groupId).getOrNull()
        // Joining is skipped when already a member; if group info cannot be read, joining is
        // attempted anyway.
        if (groupInfo == null || !groupInfo.allMembers.contains(myEmail)) {
            chatRepository.joinGroup(groupId).getOrThrow()
        }
    }

    /**
     * Build the web URL for a group invite.
     */
    fun buildGroupInviteUrl(groupId: String, token: String): String =
        "$BASE_URL?group=${Uri.encode(groupId)}&invite=${Uri.encode(token)}"

    /**
     * Build the web URL for a DM (direct link to open a DM with a peer).
     */
    fun buildDmUrl(peerEmail: String): String =
        "$BASE_URL?dm=${Uri.encode(peerEmail)}"

    companion object {
        const val BASE_URL = "https://chat-portal.example/portal/chat.html"
    }
}
