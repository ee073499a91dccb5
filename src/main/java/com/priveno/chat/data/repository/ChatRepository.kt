/*
 * Keeps the local chat table in step with a group service reached through client, where every
 * chat, direct or group, is a server group. Each request is a JSON object with a ".command" field
 * sent with sendAuthenticated, and each reply is checked for ".status" "ok" before its "group",
 * "groups" or ".value" payload is read. entityFromGroup turns a server group into a ChatEntity,
 * and fetchAndSaveGroup merges that into any existing row so local fields survive. Direct chats
 * use an id derived from both e-mails by directChatId, so both people reach the same group. Group
 * keys are handled by keyRepository, and shareGroupKey records members who already hold a key in
 * keyHolders so that repeat passes skip them.
 */
package com.priveno.chat.data.repository

import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.db.dao.ChatDao
import com.priveno.chat.data.db.dao.UserDao
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.db.entity.UserEntity
import com.priveno.chat.util.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * There is one shared instance, so the in-memory keyHolders map below is shared by every caller.
 */
@Singleton
class ChatRepository @Inject constructor(
    private val client: ReForceClient,
    private val chatDao: ChatDao,
    private val userDao: UserDao,
    private val keyRepository: KeyRepository
) {
    fun observeChats(): Flow<List<ChatEntity>> = chatDao.observeAll()
    fun observeChat(chatId: String): Flow<ChatEntity?> = chatDao.observeById(chatId)

    /**
     * Runs four passes in order: fetch groups that are new or renamed on the server, resolve DM
     * names, raise lastMessageAt, then share group keys. Each later pass has its own runCatching,
     * so a failure in one does not stop the next. When no user is signed in, or the listing is
     * refused, the call returns success with nothing changed.
     */
    suspend fun syncChats(): Result<Unit> = runCatching {
        val email = client.getCurrentEmail() ?: return@runCatching
        val req = JSONObject().apply {
            put(".command", "getUserGroups")
            put("user", email)
        }
        val resp = client.sendAuthenticated(req)
        if (resp.optString(".status") != "ok") return@runCatching
        val groups = resp.optJSONArray("groups") ?: return@runCatching
        for (i in 0 until groups.length()) {
            // Listing items may be objects carrying group_id or bare id strings. Items of any
            // other type are skipped.
            val groupId = when (val item = groups.get(i)) {
                is JSONObject -> item.optString("group_id")
                is String -> item
                else -> continue
            }
            if (groupId.isBlank()) continue
            // Group name from the listing's metadata decides whether a full fetch is needed
            val nameFromMetadata = (groups.get(i) as? JSONObject)?.optJSONObject("meta")?.optString("name")?.takeIf { it.isNotBlank() }
            val existing = chatDao.getById(groupId)
            // Existing direct chats are never refetched here. An existing group is refetched only
            // when the listing carries a non-blank name that differs from the local one: local
            // "Team" with meta "Team A" fetches, and an absent meta name does not.
            val needsFetch = existing == null || (existing.isGroup && nameFromMetadata != null && existing.peerDisplayName != nameFromMetadata)
            if (!needsFetch) continue
            // A failure for one group is logged and the loop moves on to the next.
            runCatching {
                fetchAndSaveGroup(groupId, email)
            }.onFailure {
                Logger.e("Chat", "syncChats: fetchAndSaveGroup failed groupId=$groupId", it)
            }
        }
        // Resolve DM display names for peers without a name yet
        runCatching {
            val allChats = chatDao.getAll()
            // A DM whose display name still equals its peer e-mail has not been resolved yet. When
            // fetchUserDisplayName returns null, the row stays as it is.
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
                        // optLong returns 0 for a missing or non-numeric value, and the ts > 0
                        // check skips it. Keys with no local chat are ignored.
                        val ts = lastMsgObj.optLong(groupId)
                        if (ts > 0) {
                            val existing = chatDao.getById(groupId)
                            if (existing != null) {
                                val currentTs = existing.lastMessageAt ?: 0L
                                // The timestamp only moves forward: a server value at or below the
                                // stored one is ignored, and a null stored value counts as 0.
                                if (currentTs < ts) {
                                    chatDao.upsert(existing.copy(lastMessageAt = ts))
                                }
                            }
                        }
                    }
                }
            }
        }
        // Hand the group key to members who joined since (e.g. by an invite link)
        runCatching { for (chat in chatDao.getAll()) shareGroupKey(chat.id, email) }
    }

    companion object {
        /**
         * The result does not depend on order or case. Both inputs are lowercased, trimmed, sorted
         * and joined with '|', so " Bob@x" and "alice@x" give raw "alice@x|bob@x" either way
         * round. The id is the first 12 hex characters, 48 bits, of the SHA-256 of that string.
         */
        fun directChatId(a: String, b: String): String {
            val raw = listOf(a, b).map { it.lowercase().trim() }.sorted().joinToString("|")
            val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving 64 characters, of which 12 are
            // kept.
            return bytes.joinToString("") { "%02x".format(it) }.substring(0, 12)
        }

        /**
         * Unlike directChatId, this hashes the e-mail exactly as given, with no lowercasing or
         * trimming. Callers normalise first, and migrateUserHash depends on different spellings
         * giving different hashes.
         */
        fun profileHash(email: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(email.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }.substring(0, 12)
        }
    }

    /**
     * Resolves the chat in three steps: the local row, then a server group with the derived id,
     * then a new group. Because the id comes from both addresses, a chat the peer already created
     * is found in step 2 rather than created twice.
     */
    suspend fun createDirectChat(email: String): Result<ChatEntity> = runCatching {
        val targetEmail = email.trim().lowercase()
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        // myEmail is not normalised here, but directChatId lowercases and trims both sides itself.
        val chatId = directChatId(myEmail, targetEmail)
        // 1. Check local cache first
        chatDao.getById(chatId)?.let { return@runCatching it }
        // 2. Check server (server may know about it even if local is empty)
        val getReq = JSONObject().apply {
            put(".command", "getGroup")
            put("group_id", chatId)
        }
        val getResp = client.sendAuthenticated(getReq)
        if (getResp.optString(".status") == "ok" && getResp.has("group")) {
            // entityFromGroup decides between direct and group from the server's member list, so a
            // group with the derived id but other than two people is stored as a group.
            val chat = entityFromGroup(chatId, getResp.getJSONObject("group"), myEmail)
            chatDao.upsert(chat)
            return@runCatching chat
        }
        // 3. Create new group on server
        val createReq = JSONObject().apply {
            put(".command", "createGroup")
            put("group_id", chatId)
            // The server name is the target's e-mail. detectAndPurgeDmDuplicates treats an e-mail
            // or blank server name as the mark of a dialog.
            put("name", targetEmail)
            put("description", "")
            put("creator", myEmail)
        }
        // The local row below is written only once the server took the creation and both additions.
        if (client.sendAuthenticated(createReq).optString(".status") != "ok") throw Exception("Failed to create chat")
        // 4. Add current user as admin, then add target
        listOf(myEmail to "admins", targetEmail to "members").forEach { (user, role) ->
            val addReq = JSONObject().apply {
                put(".command", "addGroupMember")
                put("group_id", chatId)
                put("user", user)
                put("role", role)
                put("requester", myEmail)
            }
            if (client.sendAuthenticated(addReq).optString(".status") != "ok") throw Exception("Failed to add member")
        }
        val now = System.currentTimeMillis()
        // isAdmin is true because the creator was just added to admins. The display name starts as
        // the e-mail until syncChats resolves a profile name.
        val chat = ChatEntity(
            id = chatId, peerId = targetEmail, peerDisplayName = targetEmail,
            lastMessageText = null, lastMessageAt = null, unreadCount = 0,
            createdAt = now, updatedAt = now, isGroup = false, isAdmin = true
        )
        chatDao.upsert(chat)
        chat
    }


    /**
     * Only the local unread count is cleared; no server request is made.
     */
    suspend fun markRead(chatId: String, lastReadMessageId: String) {
        chatDao.clearUnread(chatId)
    }

    suspend fun clearMissedCall(chatId: String) {
        chatDao.clearMissedCall(chatId)
    }

    /**
     * Role lists are kept exactly as the server sent them. One person can appear in several lists,
     * and allMembers removes the repeats.
     */
    data class GroupInfo(
        val admins: List<String>,
        val members: List<String>,
        val observers: List<String>,
        val isCurrentUserAdmin: Boolean
    ) {
        val allMembers: List<String> get() = (admins + members + observers).distinct()
    }

    /**
     * Fails with "Group not found" on a non-ok status or a missing group, and deleteGroup and
     * others use that failure as an existence test. Missing role arrays become empty lists.
     * isCurrentUserAdmin compares e-mails exactly, without lowercasing.
     */
    suspend fun getGroupInfo(chatId: String): Result<GroupInfo> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "getGroup")
            put("group_id", chatId)
        }
        val resp = client.sendAuthenticated(req)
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

    /**
     * The server is asked first. The local row is renamed only after an ok reply, and a missing
     * local row is not an error.
     */
    suspend fun renameGroup(chatId: String, name: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "updateGroupMeta")
            put("group_id", chatId)
            put("requester", myEmail)
            put("name", name)
        }
        if (client.sendAuthenticated(req).optString(".status") != "ok") throw Exception("Failed to rename group")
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
        // A null or blank alias is stored as null, which clears it.
        chatDao.setLocalAlias(chatId, alias?.takeIf { it.isNotBlank() })
    }

    /**
     * Only the server membership changes. The new member gets the group key when a later syncChats
     * or refreshChatMembers runs shareGroupKey for this chat.
     */
    suspend fun addMember(chatId: String, email: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "addGroupMember")
            put("group_id", chatId)
            put("user", email.trim().lowercase())
            put("role", "members")
            put("requester", myEmail)
        }
        val resp = client.sendAuthenticated(req)
        if (resp.optString(".status") != "ok") throw Exception("Failed to add member")
    }

    /**
     * Reads chats/<id>/invited.json as a JSON array of e-mails. If this user is listed, they join
     * as a member and the list is written back without them. No signed-in user, an unreadable
     * file, or not being listed all return quietly.
     */
    suspend fun checkAndAcceptInvite(chatId: String) {
        val myEmail = client.getCurrentEmail() ?: return
        try {
            val readReq = JSONObject().apply {
                put(".command", "read")
                put("path", "chats/$chatId/invited.json")
            }
            val content = client.parseFileContent(client.sendAuthenticated(readReq)) ?: return
            val arr = JSONArray(content)
            // A non-string entry makes getString throw, and the catch below ends the call.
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
            // The invite file is rewritten only once joining succeeded. Any error in this block is
            // swallowed.
            if (client.sendAuthenticated(addReq).optString(".status") != "ok") return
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

    /**
     * The request is skipped when getGroupInfo shows this user in any role. If getGroupInfo fails,
     * the add is still attempted.
     */
    suspend fun joinGroup(chatId: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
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

    /**
     * The e-mail is sent as given. The local row and the group keys are left untouched.
     */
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

    /**
     * The local row is deleted whatever status the server returns. Only an exception from the send
     * stops it.
     */
    suspend fun leaveGroup(chatId: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "removeGroupMember")
            put("group_id", chatId)
            put("user", myEmail)
            put("requester", myEmail)
        }
        client.sendAuthenticated(req)
        chatDao.delete(chatId)
    }

    /**
     * Group keys are not touched here. deleteGroupKeys removes them, and pruneCreatedKeys drops
     * cached keys once the row is gone.
     */
    suspend fun deleteGroup(chatId: String): Result<Unit> = runCatching {
        val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
        val req = JSONObject().apply {
            put(".command", "deleteGroup")
            put("group_id", chatId)
            put("requester", myEmail)
        }
        // A refused deletion keeps the chat while the server still has the group.
        if (client.sendAuthenticated(req).optString(".status") != "ok" && getGroupInfo(chatId).isSuccess) {
            throw Exception("Failed to delete group")
        }
        chatDao.delete(chatId)
    }

    /**
     * Throws when the server has no such group. An existing row keeps its createdAt, unread count,
     * last message and every other field; only peerId, the name, isGroup and isAdmin come from the
     * server. updatedAt changes only when one of those four differed.
     */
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
        // The returned row matches what was saved, except that it carries the stored updatedAt
        // rather than the new one.
        return local?.copy(peerId = incoming.peerId, peerDisplayName = incoming.peerDisplayName, isGroup = incoming.isGroup, isAdmin = incoming.isAdmin) ?: incoming
    }

    /**
     * A group counts as direct only when it has exactly two distinct people and its id equals
     * directChatId of the current user and the other person. Example: members [me, bob] under id
     * directChatId(me, bob) gives a direct row with peerId and name "bob". The same two under the
     * random id "a1b2c3d4e5f6" give a group named "bob (dialog A1B2C3D4)".
     */
    private fun entityFromGroup(groupId: String, group: JSONObject, currentEmail: String = ""): ChatEntity {
        val meta = group.optJSONObject("meta")
        val rawName = meta?.optString("name")?.takeIf { it.isNotBlank() }
        val admins = group.optJSONArray("admins")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        val members = group.optJSONArray("members")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        val observers = group.optJSONArray("observers")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        val allPeople = (admins + members + observers).distinct()
        // Only two-person groups have a peer. With three or more people, or with no current
        // e-mail, the name comes from meta or from the id.
        val peerEmail = if (allPeople.size == 2 && currentEmail.isNotEmpty()) {
            allPeople.firstOrNull { it != currentEmail } ?: ""
        } else ""
        // Direct chat ID: sha256 of the sorted, lowercased emails joined by '|', first 12 hex chars
        val peerChatId = if (currentEmail.isNotEmpty() && peerEmail.isNotEmpty()) directChatId(currentEmail, peerEmail) else ""
        val isPeerP2P = peerChatId.isNotEmpty() && groupId == peerChatId
        val peerId = if (isPeerP2P) peerEmail else ""
        val name = when {
            isPeerP2P && peerId.isNotBlank() -> peerId
            isPeerP2P -> rawName ?: groupId.take(6)
            peerEmail.isNotEmpty() -> "$peerEmail (dialog ${groupId.take(8).uppercase()})"
            rawName != null -> rawName
            else -> "Group ${groupId.take(6)}"
        }
        // With the default empty currentEmail isAdmin is always false and the chat is always
        // treated as a group.
        val isAdmin = currentEmail.isNotEmpty() && admins.contains(currentEmail)
        val isGroup = !isPeerP2P
        Logger.d("Chat", "entityFromGroup id=$groupId isDm=$isPeerP2P allPeople=$allPeople currentEmail=$currentEmail peerId=$peerId name=$name isAdmin=$isAdmin")
        val now = System.currentTimeMillis()
        // Last message and unread count start empty. fetchAndSaveGroup keeps the stored values
        // whenever a row already exists.
        return ChatEntity(id = groupId, peerId = peerId, peerDisplayName = name, lastMessageText = null, lastMessageAt = null, unreadCount = 0, createdAt = now, updatedAt = now, isGroup = isGroup, isAdmin = isAdmin)
    }

    /**
     * The cached user row is used unless its name is blank, equals the e-mail, or equals the part
     * before '@'; those count as unresolved. Otherwise the profile at users/<profileHash> is read,
     * for example "Ann" + "Lee" gives "Ann Lee", and cached. Null comes back when the profile has
     * no first or last name.
     */
    suspend fun fetchUserDisplayName(email: String): String? {
        val normEmail = email.lowercase()
        userDao.getById(normEmail)?.displayName?.takeIf { it.isNotBlank() && it != normEmail && it != normEmail.substringBefore('@') }?.let { return it }
        return runCatching {
            val req = JSONObject().apply {
                put(".command", "getAllVariables")
                put("path", "users/${profileHash(normEmail)}")
            }
            val resp = client.sendAuthenticated(req)
            // A return inside the inline runCatching lambda returns from fetchUserDisplayName
            // itself, with null.
            if (resp.optString(".status") != "ok") return null
            val userData = resp.optJSONObject(".value") ?: return null
            val first = userData.optString("firstName")
            val last = userData.optString("lastName")
            val fullName = listOfNotNull(first.takeIf { it.isNotBlank() }, last.takeIf { it.isNotBlank() }).joinToString(" ")
            val displayName = fullName.takeIf { it.isNotBlank() }
            val now = System.currentTimeMillis()
            val existing = userDao.getById(normEmail)
            userDao.upsert(UserEntity(
                id = normEmail,
                email = normEmail,
                displayName = displayName ?: normEmail,
                avatarUrl = null,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now
            ))
            displayName
        }.getOrNull()
    }

    /** One member: the direct chat with that person; more: a new group with all of them. */
    suspend fun createChat(members: List<String>): Result<ChatEntity> {
        // One member goes to createDirectChat. Any other count, zero included, makes a group named
        // by the members joined with ", ". Whether creation worked shows in the final
        // fetchAndSaveGroup, which throws when the server has no such group.
        if (members.size == 1) return createDirectChat(members[0])
        return runCatching {
            val myEmail = client.getCurrentEmail() ?: throw IllegalStateException("Not authenticated")
            // A UUID without dashes is 32 hex characters. Taking 12 matches the length of
            // directChatId's ids but is random.
            val chatId = UUID.randomUUID().toString().replace("-", "").take(12)
            client.sendAuthenticated(JSONObject().apply {
                put(".command", "createGroup")
                put("group_id", chatId)
                put("name", members.joinToString(", "))
                put("description", "")
                put("creator", myEmail)
            })
            (listOf(myEmail to "admins") + members.map { it.trim().lowercase() to "members" }).forEach { (user, role) ->
                client.sendAuthenticated(JSONObject().apply {
                    put(".command", "addGroupMember")
                    put("group_id", chatId)
                    put("user", user)
                    put("role", role)
                    put("requester", myEmail)
                })
            }
            fetchAndSaveGroup(chatId, myEmail)
        }
    }

    /**
     * Refetches the given chat (or every chat) from the server and hands this user's group key to
     * members who have none. Direct chats keep their local name.
     */
    suspend fun refreshChatMembers(groupId: String? = null) {
        // Not signed in returns at once. With no groupId, every local chat is refreshed. One
        // failing chat is logged and the others continue.
        val myEmail = client.getCurrentEmail() ?: return
        val ids = groupId?.let { listOf(it) } ?: chatDao.getAll().map { it.id }
        for (id in ids) {
            runCatching {
                // A missing row gives null, which is not false, so unknown ids are fetched. Only
                // rows known to be direct are skipped, which keeps their local name.
                if (chatDao.getById(id)?.isGroup != false) fetchAndSaveGroup(id, myEmail)
                shareGroupKey(id, myEmail)
            }.onFailure { Logger.w("Chat", "refreshChatMembers $id: $it") }
        }
    }

    /** DMs are renamed locally, groups on the server; an old alias would hide the new name, so it goes. */
    suspend fun renameChat(chatId: String, oldAlias: String, newName: String): Result<Unit> = runCatching {
        // A chat with no local row goes to renameGroup. The alias is cleared only after the rename
        // succeeded, because getOrThrow throws first.
        if (chatDao.getById(chatId)?.isGroup == false) renameDm(chatId, newName).getOrThrow()
        else renameGroup(chatId, newName).getOrThrow()
        if (oldAlias.isNotBlank()) chatDao.setLocalAlias(chatId, null)
    }

    /**
     * Moves a profile saved under the hash of another spelling of this e-mail (the address as typed
     * at sign-in, kept in the users table) to [userHash], the hash of the lowercase address.
     */
    suspend fun migrateUserHash(userHash: String) {
        // Runs only when the profile at userHash exists and has no first or last name. The first
        // other spelling in the users table whose profile is non-empty is copied to userHash, with
        // "email" set to the lowercase address. The old profile is left in place.
        val email = client.getCurrentEmail()?.lowercase() ?: return
        val current = profileVariables(userHash) ?: return
        if (current.optString("firstName").isNotBlank() || current.optString("lastName").isNotBlank()) return
        for (variant in userDao.getByEmailIgnoreCase(email).map { it.email }.filter { it != email }) {
            val old = profileVariables(profileHash(variant))?.takeIf { it.length() > 0 } ?: continue
            client.sendAuthenticated(JSONObject().apply {
                put(".command", "setAllVariables")
                put("path", "users/$userHash")
                put("value", old.put("email", email))
            })
            Logger.d("Chat", "migrateUserHash: profile moved to $userHash")
            return
        }
    }

    /** Messages, keys and chats have a single format in this app: there is no older protocol to migrate. */
    suspend fun migrateForProtocolV2() {
        Logger.d("Chat", "migrateForProtocolV2: nothing to migrate")
    }

    /** Chats kept here but missing from the server's list: refreshed when the group still lists this user. */
    suspend fun rescueOrphanMemberChats() {
        // A refused listing gives null and ends the pass, so a failed request cannot make every
        // chat look orphaned. Chats whose group is gone are skipped, and no row is deleted here.
        val myEmail = client.getCurrentEmail() ?: return
        val serverIds = serverGroupIds(myEmail) ?: return
        for (chat in chatDao.getAll().filter { it.id !in serverIds }) {
            val info = getGroupInfo(chat.id).getOrNull() ?: continue
            if (myEmail in info.allMembers) runCatching { fetchAndSaveGroup(chat.id, myEmail) }
        }
    }

    /** Group keys live only in chats/<id>/enckeys/<email>.json; no key snapshots are kept. */
    suspend fun rewriteSnapsByNewKey() {
        Logger.d("Chat", "rewriteSnapsByNewKey: no key snapshots kept")
    }

    /** See [rewriteSnapsByNewKey]. */
    suspend fun rebuildKeysFromSnaps() {
        Logger.d("Chat", "rebuildKeysFromSnaps: no key snapshots kept")
    }

    /** See [rewriteSnapsByNewKey]. */
    suspend fun pushSnapsToKeys() {
        Logger.d("Chat", "pushSnapsToKeys: no key snapshots kept")
    }

    /** Loads, or creates when no member has one, the group key of every group chat. */
    suspend fun initSymmetricKeys() {
        // Waits up to KEYS_WAIT_MS for keyRepository.keysReady and does nothing on timeout. A
        // failure for one chat is logged inside ensureGroupKey and does not stop the loop.
        val myEmail = client.getCurrentEmail() ?: return
        if (!awaitKeys()) return
        for (chat in chatDao.getAll().filter { it.isGroup }) ensureGroupKey(chat, myEmail)
    }

    /** Drops cached group keys of chats that are gone from this device. */
    suspend fun pruneCreatedKeys() {
        // Forgets cached key ids that have no local chat. For example, cached {a, b, c} with chats
        // {a, b} forgets c. Server copies are untouched, unlike in deleteGroupKeys.
        val ids = chatDao.getAll().map { it.id }.toSet()
        keyRepository.forgetGroupKeys(keyRepository.cachedGroupKeyIds() - ids)
    }

    /** Removes the "null" member that a corrupt stored e-mail once added, in groups this user administers. */
    suspend fun repairNullMembers() {
        // Only groups whose local row marks this user as admin are handled. Blank entries and the
        // literal "null" are removed, and the replies are not checked.
        val myEmail = client.getCurrentEmail() ?: return
        for (chat in chatDao.getAll().filter { it.isGroup && it.isAdmin }) {
            val info = getGroupInfo(chat.id).getOrNull() ?: continue
            for (bad in info.allMembers.filter { it.isBlank() || it == "null" }) {
                client.sendAuthenticated(JSONObject().apply {
                    put(".command", "removeGroupMember")
                    put("group_id", chat.id)
                    put("user", bad)
                    put("requester", myEmail)
                })
            }
        }
    }

    /** Direct chats without a usable peer e-mail are refetched, which sets it from the member list. */
    suspend fun backfillPeerEmails() {
        // fetchAndSaveGroup recomputes peerId through entityFromGroup. If the server group no
        // longer looks direct, the row becomes a group instead.
        val myEmail = client.getCurrentEmail() ?: return
        for (chat in chatDao.getAll().filter { !it.isGroup && (it.peerId.isBlank() || it.peerId == "null") }) {
            runCatching { fetchAndSaveGroup(chat.id, myEmail) }
        }
    }

    /** Loads, or creates when neither side has one, the key of every direct chat. */
    suspend fun backfillDmSymKey() {
        // Each chat's two members are this user and the row's peerId, with no server lookup.
        val myEmail = client.getCurrentEmail() ?: return
        if (!awaitKeys()) return
        for (chat in chatDao.getAll().filter { !it.isGroup && it.peerId.isNotBlank() }) ensureGroupKey(chat, myEmail)
    }

    /** Groups the server lists for this user but missing here are fetched again. */
    suspend fun healDroppedChats() {
        // Fetches server ids missing locally. For example, server {a, b, c} and local {a} fetches
        // b and c, and each failure is only logged.
        val myEmail = client.getCurrentEmail() ?: return
        val serverIds = serverGroupIds(myEmail) ?: return
        val local = chatDao.getAll().map { it.id }.toSet()
        for (id in serverIds - local) {
            runCatching { fetchAndSaveGroup(id, myEmail) }.onFailure { Logger.w("Chat", "healDroppedChats $id: $it") }
        }
    }

    /**
     * Makes the same comparison as rescueOrphanMemberChats but only logs the result.
     */
    suspend fun logOrphanChatsAtStartup() {
        val myEmail = client.getCurrentEmail() ?: return
        val serverIds = serverGroupIds(myEmail) ?: return
        val orphans = chatDao.getAll().filter { it.id !in serverIds }.map { it.id }
        if (orphans.isNotEmpty()) Logger.w("Chat", "orphan chats (not in the server's list): $orphans")
    }

    /**
     * A two-person group is named "<peer> (dialog <ID>)" by [entityFromGroup]; when it was made as a
     * dialog (its server name is an e-mail or blank, as [createDirectChat] names them) and the direct
     * chat with that peer exists too, it is a duplicate: this user leaves it. Returns the ids left.
     */
    suspend fun detectAndPurgeDmDuplicates(): Collection<String> {
        // Every local group that passes all the checks below is left through leaveGroup, which
        // also deletes its local row.
        val myEmail = client.getCurrentEmail() ?: return emptyList()
        val chats = chatDao.getAll()
        val ids = chats.map { it.id }.toSet()
        val purged = mutableListOf<String>()
        for (chat in chats.filter { it.isGroup }) {
            // The second argument makes substringBefore return "" when " (dialog " is absent, so
            // such names are skipped.
            val peer = chat.peerDisplayName.substringBefore(" (dialog ", "")
            // The suffix must be this chat's own first eight id characters in upper case. For
            // example, id "a1b2c3d4e5f6" needs "bob@x (dialog A1B2C3D4)".
            if (peer.isEmpty() || chat.peerDisplayName != "$peer (dialog ${chat.id.take(8).uppercase()})") continue
            // The matching direct chat must exist locally; otherwise this group is the only chat
            // with that peer and is kept.
            if (directChatId(myEmail, peer) !in ids) continue
            val resp = client.sendAuthenticated(JSONObject().apply {
                put(".command", "getGroup")
                put("group_id", chat.id)
            })
            // A reply without group or meta skips the chat. A meta without a name gives "", which
            // counts as blank.
            val serverName = resp.optJSONObject("group")?.optJSONObject("meta")?.optString("name") ?: continue
            if (serverName.isNotBlank() && '@' !in serverName) continue
            if (leaveGroup(chat.id).isSuccess) purged.add(chat.id)
        }
        return purged
    }

    /** Deletes this user's wrapped key of each chat from the server and from memory. */
    suspend fun deleteGroupKeys(ids: Collection<String>) {
        // Each server file deletion is attempted separately, and a failure is ignored. The
        // in-memory keys are forgotten for every id regardless.
        val myEmail = client.getCurrentEmail() ?: return
        for (id in ids) runCatching { client.deleteFile("chats/$id/enckeys/$myEmail.json") }
        keyRepository.forgetGroupKeys(ids)
    }

    // Members known to hold the group key, per chat
    private val keyHolders = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * Returns at once without this user's cached key, since there is nothing to hand on. Members
     * are checked only until they are recorded, so a member whose check and distribution both fail
     * is tried again on the next call.
     */
    private suspend fun shareGroupKey(chatId: String, myEmail: String) {
        if (keyRepository.getCachedGroupKey(chatId) == null) return
        val members = getGroupInfo(chatId).getOrNull()?.allMembers ?: return
        // The set starts with this user, who already holds the key. It lives only in memory, so
        // after a restart every member is checked again.
        val holders = keyHolders.getOrPut(chatId) { Collections.synchronizedSet(mutableSetOf(myEmail)) }
        for (member in members.filter { it !in holders && it.isNotBlank() && it != "null" }) {
            // distributeGroupKeyTo runs only when encryptionExistsFor is false. A member is
            // recorded when either call returns true.
            if (keyRepository.encryptionExistsFor(chatId, listOf(member)) || keyRepository.distributeGroupKeyTo(chatId, member)) {
                holders.add(member)
            }
        }
    }

    /**
     * Direct chats take their pair from the row, and groups ask the server. shareGroupKey does
     * nothing without a cached key for the chat, so it runs after ensureEncryptionSetup.
     */
    private suspend fun ensureGroupKey(chat: ChatEntity, myEmail: String) {
        runCatching {
            val members = if (!chat.isGroup) listOf(myEmail, chat.peerId)
            else getGroupInfo(chat.id).getOrNull()?.allMembers ?: return
            keyRepository.ensureEncryptionSetup(chat.id, myEmail, members)
            shareGroupKey(chat.id, myEmail)
        }.onFailure { Logger.w("Chat", "ensureGroupKey ${chat.id}: $it") }
    }

    // The key pair is loaded by initForUser, which starts with the session check
    private suspend fun awaitKeys(): Boolean =
        withTimeoutOrNull(KEYS_WAIT_MS) { keyRepository.keysReady.first { it } } != null

    /**
     * Null means the listing could not be used, which differs from an empty set where the server
     * lists no groups. Callers stop on null. Items are parsed as in syncChats, and blank ids are
     * dropped.
     */
    private suspend fun serverGroupIds(email: String): Set<String>? {
        val resp = client.sendAuthenticated(JSONObject().apply {
            put(".command", "getUserGroups")
            put("user", email)
        })
        if (resp.optString(".status") != "ok") return null
        val groups = resp.optJSONArray("groups") ?: return null
        return (0 until groups.length()).mapNotNull { i ->
            when (val item = groups.get(i)) {
                is JSONObject -> item.optString("group_id")
                is String -> item
                else -> null
            }?.takeIf { it.isNotBlank() }
        }.toSet()
    }

    /**
     * Returns null on a refused request and an empty object when the reply is ok but has no
     * .value. That lets migrateUserHash tell a failed request from an empty profile.
     */
    private suspend fun profileVariables(hash: String): JSONObject? {
        val resp = client.sendAuthenticated(JSONObject().apply {
            put(".command", "getAllVariables")
            put("path", "users/$hash")
        })
        if (resp.optString(".status") != "ok") return null
        return resp.optJSONObject(".value") ?: JSONObject()
    }
}

/**
 * 15,000 ms, or 15 seconds, is how long awaitKeys waits for keysReady to become true before the
 * key passes give up.
 */
private const val KEYS_WAIT_MS = 15_000L
