package com.priveno.chat.data.repository

import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.db.dao.ChatDao
import com.priveno.chat.data.db.dao.UserDao
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.db.entity.UserEntity
import com.priveno.chat.util.Logger
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatRepository @Inject constructor(
    private val client: ReForceClient,
    private val chatDao: ChatDao,
    private val userDao: UserDao
) {
    fun observeChats(): Flow<List<ChatEntity>> = chatDao.observeAll()
    fun observeChat(chatId: String): Flow<ChatEntity?> = chatDao.observeById(chatId)

    suspend fun syncChats(): Result<Unit> = runCatching {
        // With no signed-in email the sync returns success without doing anything.
        val email = client.getCurrentEmail() ?: return@runCatching
        val req = JSONObject().apply {
            put(".command", "getUserGroups")
            put("user", email)
        }
        val resp = client.sendAuthenticated(req)
        // A non-ok status or a missing groups array also ends the sync as a success. Only thrown
        // errors make the Result a failure.
        if (resp.optString(".status") != "ok") return@runCatching
        val groups = resp.optJSONArray("groups") ?: return@runCatching
        for (i in 0 until groups.length()) {
            val groupId = when (val item = groups.get(i)) {
                is JSONObject -> item.optString("group_id")
                is String -> item
                else -> continue
            }
            if (groupId.isBlank()) continue
            // Group name from the listing's metadata decides whether a full fetch is needed
            val nameFromMetadata = (groups.get(i) as? JSONObject)?.optJSONObject("meta")?.optString("name")?.takeIf { it.isNotBlank() }
            val existing = chatDao.getById(groupId)
            // An existing chat is refetched only when it is a group whose listed metadata name
            // differs from the stored name. Direct chats and unnamed listings are never refetched
            // here.
            val needsFetch = existing == null || (existing.isGroup && nameFromMetadata != null && existing.peerDisplayName != nameFromMetadata)
            if (!needsFetch) continue
            // Per-group failures are logged and skipped, so one bad group does not stop the rest
            // of the sync.
            runCatching {
                fetchAndSaveGroup(groupId, email)
            }.onFailure {
                Logger.e("Chat", "syncChats: fetchAndSaveGroup failed groupId=$groupId", it)
            }
        }
        // Resolve DM display names for peers without a name yet
        runCatching {
            val allChats = chatDao.getAll()
            // A direct chat whose display name still equals its peer id has never been resolved,
            // so only those chats are looked up.
            for (chat in allChats.filter { !it.isGroup && it.peerDisplayName == it.peerId && it.peerId.isNotBlank() }) {
                val name = fetchUserDisplayName(chat.peerId)
                if (name != null) chatDao.upsert(chat.copy(peerDisplayName = name))
            }
        }
        // Refresh lastMessageAt from sw_lastmsg for all chats
        runCatching {
            val lastMsgReq = JSONObject().apply {
                put(".command", "getAllVariables")
                put("path", "sw_lastmsg")
            }
            val lastMsgResp = client.sendAuthenticated(lastMsgReq)
            if (lastMsgResp.optString(".status") == "ok") {
                val lastMsgObj = lastMsgResp.optJSONObject(".value")
                if (lastMsgObj != null) {
                    val keys = lastMsgObj.keys()
                    while (keys.hasNext()) {
                        val groupId = keys.next()
                        val ts = lastMsgObj.optLong(groupId)
                        // Missing or non-numeric entries read as 0 and are skipped. Only a
                        // strictly newer timestamp is written, so lastMessageAt never moves
                        // backwards.
                        if (ts > 0) {
                            val existing = chatDao.getById(groupId)
                            if (existing != null) {
                                val currentTs = existing.lastMessageAt ?: 0L
                                if (currentTs < ts) {
                                    chatDao.upsert(existing.copy(lastMessageAt = ts))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Order-independent id for a two-person chat: both addresses are lowercased and trimmed,
         * sorted, joined with '|', hashed with SHA-256, and the first 12 hex chars are kept.
         * directChatId(a, b) always equals directChatId(b, a), and case or surrounding spaces in
         * either address do not change the result.
         */
        fun directChatId(a: String, b: String): String {
            val raw = listOf(a, b).map { it.lowercase().trim() }.sorted().joinToString("|")
            val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }.substring(0, 12)
        }

        /**
         * Unlike directChatId, the email is neither lowercased nor trimmed here, so callers must
         * normalise it first. fetchUserDisplayName lowercases before calling it.
         */
        fun profileHash(email: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(email.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }.substring(0, 12)
        }
    }

    suspend fun createDirectChat(targetEmail: String): Result<ChatEntity> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val chatId = directChatId(myEmail, targetEmail)
        // 1. Check local cache first
        chatDao.getById(chatId)?.let { return@runCatching it }
        // 2. Check server (server may know about it even if local is empty)
        val getReq = JSONObject().apply {
            put(".command", "getGroup")
            put("group_id", chatId)
        }
        val getResp = client.sendAuthenticated(getReq)
        // A group the server already knows is stored without currentEmail, so entityFromGroup
        // marks it as a group with isAdmin false.
        if (getResp.optString(".status") == "ok" && getResp.has("group")) {
            val chat = entityFromGroup(chatId, getResp.getJSONObject("group"))
            chatDao.upsert(chat)
            return@runCatching chat
        }
        // 3. Create new group on server
        val createReq = JSONObject().apply {
            put(".command", "createGroup")
            put("group_id", chatId)
            put("name", targetEmail)
            put("description", "")
            put("creator", myEmail)
        }
        // Responses to creation and to the member additions are not checked, so the local row
        // below is written even if the server rejected them.
        client.sendAuthenticated(createReq)
        // 4. Add current user as admin, then add target
        listOf(myEmail to "admins", targetEmail to "members").forEach { (user, role) ->
            val addReq = JSONObject().apply {
                put(".command", "addGroupMember")
                put("group_id", chatId)
                put("user", user)
                put("role", role)
                put("requester", myEmail)
            }
            client.sendAuthenticated(addReq)
        }
        val now = System.currentTimeMillis()
        val chat = ChatEntity(
            chatId = chatId, peerId = targetEmail, peerDisplayName = targetEmail,
            lastMessageText = null, lastMessageAt = null, unreadCount = 0,
            createdAt = now, updatedAt = now, isGroup = false, isAdmin = true
        )
        chatDao.upsert(chat)
        chat
    }


    /**
     * Only the unread counter is cleared. lastReadMessageId is not used.
     */
    suspend fun markRead(chatId: String, lastReadMessageId: String) {
        chatDao.clearUnread(chatId)
    }

    suspend fun clearMissedCall(chatId: String) {
        chatDao.clearMissedCall(chatId)
    }

    data class GroupInfo(
        val admins: List<String>,
        val members: List<String>,
        val observers: List<String>,
        val isCurrentUserAdmin: Boolean
    ) {
        /**
         * A person listed under several roles appears once, in the order of first occurrence.
         */
        val allMembers: List<String> get() = (admins + members + observers).distinct()
    }

    suspend fun getGroupInfo(chatId: String): Result<GroupInfo> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "getGroup")
            put("group_id", chatId)
        }
        val resp = client.sendAuthenticated(req)
        // Both the "ok" status and the presence of a group object are required. Otherwise the
        // Result fails with "Group not found".
        if (resp.optString(".status") != "ok" || !resp.has("group")) throw Exception("Group not found")
        val group = resp.getJSONObject("group")
        val admins = group.optJSONArray("admins")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: emptyList()
        val members = group.optJSONArray("members")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: emptyList()
        val observers = group.optJSONArray("observers")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: emptyList()
        GroupInfo(
            admins = admins,
            members = members,
            observers = observers,
            isCurrentUserAdmin = myEmail in admins
        ).also { info ->
            Logger.d("Chat", "getGroupInfo id=$chatId admins=$admins members=$members observers=$observers isAdmin=${info.isCurrentUserAdmin}")
        }
    }

    suspend fun renameGroup(chatId: String, name: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "updateGroupMeta")
            put("group_id", chatId)
            put("requester", myEmail)
            put("name", name)
        }
        client.sendAuthenticated(req)
        // Also update the local copy
        val local = chatDao.getById(chatId)
        if (local != null) {
            chatDao.upsert(local.copy(peerDisplayName = name))
        }
    }

    suspend fun renameDm(chatId: String, name: String): Result<Unit> = runCatching {
        // Local only
        val local = chatDao.getById(chatId)
        if (local != null) {
            chatDao.upsert(local.copy(peerDisplayName = name))
        }
    }

    suspend fun setLocalAlias(chatId: String, alias: String?): Result<Unit> = runCatching {
        // A blank alias is stored as null, which clears it.
        chatDao.setLocalAlias(chatId, alias?.takeIf { it.isNotBlank() })
    }

    suspend fun addMember(chatId: String, email: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "addGroupMember")
            put("group_id", chatId)
            // The added user is trimmed and lowercased, but removeMember sends its email
            // unchanged.
            put("user", email.trim().lowercase())
            put("role", "members")
            put("requester", myEmail)
        }
        val resp = client.sendAuthenticated(req)
        if (resp.optString(".status") != "ok") throw Exception("Failed to add member")
    }

    suspend fun checkAndAcceptInvite(chatId: String) {
        val myEmail = client.getCurrentEmail() ?: return
        try {
            val readReq = JSONObject().apply {
                put(".command", "read")
                put("path", "chats/$chatId/invited.json")
            }
            // No readable invite file means there is no invite, and the method returns quietly.
            val content = client.parseFileContent(client.sendAuthenticated(readReq)) ?: return
            val arr = JSONArray(content)
            val invited = (0 until arr.length()).map { arr.getString(it) }
            if (myEmail !in invited) return
            // Accept invite — add current user to group
            val addReq = JSONObject().apply {
                put(".command", "addGroupMember")
                put("group_id", chatId)
                put("user", myEmail)
                put("role", "members")
                put("requester", myEmail)
            }
            // The invite file is rewritten without checking whether joining succeeded. Any error
            // in this block is swallowed.
            client.sendAuthenticated(addReq)
            // Remove current user from the invite file
            val remaining = JSONArray(invited.filter { it != myEmail })
            val clearReq = JSONObject().apply {
                put(".command", "write")
                put("path", "chats/$chatId/invited.json")
                put("content", client.encodeContent(remaining.toString()))
            }
            client.sendAuthenticated(clearReq)
        } catch (e: Throwable) { }
    }

    suspend fun joinGroup(chatId: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        // If group info cannot be fetched, joining is still attempted.
        val info = getGroupInfo(chatId).getOrNull()
        if (info != null && info.allMembers.contains(myEmail)) {
            return@runCatching
        }
        val req = JSONObject().apply {
            put(".command", "addGroupMember")
            put("group_id", chatId)
            put("user", myEmail)
            put("role", "members")
            put("requester", myEmail)
        }
        val resp = client.sendAuthenticated(req)
        if (resp.optString(".status") != "ok") throw Exception("Failed to join group")
    }

    suspend fun removeMember(chatId: String, email: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "removeGroupMember")
            put("group_id", chatId)
            put("user", email)
            put("requester", myEmail)
        }
        val resp = client.sendAuthenticated(req)
        if (resp.optString(".status") != "ok") throw Exception("Failed to remove member")
    }

    suspend fun leaveGroup(chatId: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "removeGroupMember")
            put("group_id", chatId)
            put("user", myEmail)
            put("requester", myEmail)
        }
        client.sendAuthenticated(req)
        // The local chat is deleted even if the server call did not succeed.
        chatDao.delete(chatId)
    }

    suspend fun deleteGroup(chatId: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "deleteGroup")
            put("group_id", chatId)
            put("requester", myEmail)
        }
        client.sendAuthenticated(req)
        chatDao.delete(chatId)
    }

    private suspend fun fetchAndSaveGroup(groupId: String, currentEmail: String): ChatEntity {
        val req = JSONObject().apply {
            put(".command", "getGroup")
            put("group_id", groupId)
        }
        val resp = client.sendAuthenticated(req)
        val status = resp.optString(".status")
        val hasGroup = resp.has("group")
        Logger.d("Chat", "fetchAndSaveGroup groupId=$groupId status=$status hasGroup=$hasGroup")
        if (status != "ok" || !hasGroup) throw Exception("Group not found: $groupId status=$status hasGroup=$hasGroup")
        val incoming = entityFromGroup(groupId, resp.getJSONObject("group"), currentEmail)
        val local = chatDao.getById(groupId)
        // Only upsert if the local record doesn't exist or its name, peer, group or admin fields changed (preserves createdAt)
        if (local == null || local.peerDisplayName != incoming.peerDisplayName || local.peerId != incoming.peerId || local.isGroup != incoming.isGroup || local.isAdmin != incoming.isAdmin) {
            val toSave = if (local != null) local.copy(peerId = incoming.peerId, peerDisplayName = incoming.peerDisplayName, updatedAt = System.currentTimeMillis(), isGroup = incoming.isGroup, isAdmin = incoming.isAdmin) else incoming
            chatDao.upsert(toSave)
        }
        // The returned entity carries the incoming fields even when nothing was written. Its
        // updatedAt is the old local value, not the one saved.
        return local?.copy(peerId = incoming.peerId, peerDisplayName = incoming.peerDisplayName, isGroup = incoming.isGroup, isAdmin = incoming.isAdmin) ?: incoming
    }

    private fun entityFromGroup(groupId: String, group: JSONObject, currentEmail: String = ""): ChatEntity {
        val meta = group.optJSONObject("meta")
        val rawName = meta?.optString("name")?.takeIf { it.isNotBlank() }
        val admins = group.optJSONArray("admins")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        val members = group.optJSONArray("members")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        val observers = group.optJSONArray("observers")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        val allPeople = (admins + members + observers).distinct()
        // A chat can only be a direct chat when exactly two distinct people are listed across all
        // roles and the caller's email is known. Otherwise peerEmail stays empty.
        val peerEmail = if (allPeople.size == 2 && currentEmail.isNotEmpty()) {
            allPeople.firstOrNull { it != currentEmail } ?: ""
        } else ""
        // Direct chat ID: sha256 of the sorted, lowercased emails joined by '|', first 12 hex chars
        val peerChatId = if (currentEmail.isNotEmpty() && peerEmail.isNotEmpty()) directChatId(currentEmail, peerEmail) else ""
        // Two people alone do not make a direct chat. The group id must also equal the derived
        // direct id, so a two-person group created under another id stays a group and gets the
        // "(dialog …)" name.
        val isPeerP2P = peerChatId.isNotEmpty() && groupId == peerChatId
        val peerId = if (isPeerP2P) peerEmail else ""
        val name = when {
            isPeerP2P && peerId.isNotBlank() -> peerId
            // isPeerP2P implies a non-empty peerEmail, so the branch above always matches first
            // and this fallback is never reached.
            isPeerP2P -> rawName ?: groupId.take(6)
            peerEmail.isNotEmpty() -> "$peerEmail (dialog ${groupId.take(8).uppercase()})"
            rawName != null -> rawName
            else -> "Group ${groupId.take(6)}"
        }
        // With the default empty currentEmail, as from createDirectChat, isAdmin is always false
        // and the chat is always treated as a group.
        val isAdmin = currentEmail.isNotEmpty() && admins.contains(currentEmail)
        val isGroup = !isPeerP2P
        Logger.d("Chat", "entityFromGroup id=$groupId isDm=$isPeerP2P allPeople=$allPeople currentEmail=$currentEmail peerId=$peerId name=$name isAdmin=$isAdmin")
        val now = System.currentTimeMillis()
        // createdAt is set to now on every call. fetchAndSaveGroup copies only selected fields
        // onto an existing row, so the stored createdAt is kept.
        return ChatEntity(chatId = groupId, peerId = peerId, peerDisplayName = name, lastMessageText = null, lastMessageAt = null, unreadCount = 0, createdAt = now, updatedAt = now, isGroup = isGroup, isAdmin = isAdmin)
    }

    private suspend fun fetchUserDisplayName(email: String): String? {
        val normEmail = email.lowercase()
        // A cached name is only used when it is a real name. One equal to the email or to its
        // local part is treated as a placeholder, which forces a server lookup.
        userDao.getById(normEmail)?.displayName?.takeIf { it.isNotBlank() && it != normEmail && it != normEmail.substringBefore('@') }?.let { return it }
        return runCatching {
            val req = JSONObject().apply {
                put(".command", "getAllVariables")
                put("path", "users/${profileHash(normEmail)}")
            }
            val resp = client.sendAuthenticated(req)
            // Inside runCatching these early returns leave the whole function with null, and no
            // user row is written.
            if (resp.optString(".status") != "ok") return null
            val userData = resp.optJSONObject(".value") ?: return null
            val first = userData.optString("firstName")
            val last = userData.optString("lastName")
            val fullName = listOfNotNull(first.takeIf { it.isNotBlank() }, last.takeIf { it.isNotBlank() }).joinToString(" ")
            val displayName = fullName.takeIf { it.isNotBlank() }
            val now = System.currentTimeMillis()
            val existing = userDao.getById(normEmail)
            userDao.upsert(UserEntity(
                uid = normEmail,
                email = normEmail,
                displayName = displayName ?: normEmail,
                avatarUri = null,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now
            ))
            displayName
        }.getOrNull()
    }
}
