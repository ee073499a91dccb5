package com.priveno.chat.data.repository

import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.crypto.CryptoManager
import com.priveno.chat.data.db.dao.ChatDao
import com.priveno.chat.data.db.dao.MessageDao
import com.priveno.chat.data.db.dao.UserDao
import com.priveno.chat.data.db.entity.MessageEntity
import com.priveno.chat.data.db.entity.UserEntity
import com.priveno.chat.data.model.MessageAttachment
import com.priveno.chat.data.model.MessageStatus
import com.priveno.chat.data.relay.RelayFloodEngine
import com.priveno.chat.data.relay.RelayHeader
import com.priveno.chat.data.relay.RelayPriority
import com.priveno.chat.data.relay.chatIdToRelayDestinationId
import com.priveno.chat.data.relay.msgIdToRelayUuid
import com.priveno.chat.data.snc.ClockSync
import com.priveno.chat.fcm.FCMSender
import com.priveno.chat.notifications.NotificationHelper
import com.priveno.chat.util.Logger
import java.util.Collections
import java.util.UUID
import javax.crypto.SecretKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Recency threshold for messages, in milliseconds. */
private const val RECENT_MESSAGE_THRESHOLD_MS = 5 * 60_000L

private const val TAG = "Messages"

/**
 * Each message of a chat is a server variable in namespace msgs_<chatId>: key = message id, value =
 * {id, cid, from, iv, ct, ts, edited, deleted, reactions, replyTo, replyFrom, replyText, att}. The
 * text (and the quoted reply text) is AES-GCM-encrypted with the chat's group key; Room keeps the
 * decrypted copy that the screens show. Message times (ts) are on the server's clock.
 */
@Singleton
class MessageRepository @Inject constructor(
    private val client: ReForceClient,
    private val messageDao: MessageDao,
    private val chatDao: ChatDao,
    private val userDao: UserDao,
    private val keyRepository: KeyRepository,
    private val crypto: CryptoManager,
    private val chatRepository: ChatRepository,
    private val notificationHelper: NotificationHelper,
    private val fcmSender: FCMSender,
    private val relayFloodEngine: RelayFloodEngine,
) {
    // One sync or change of server copies at a time, so a sync cannot undo a change in flight
    private val syncMutex = Mutex()
    // Messages being put on the server, so the outbox does not send them twice at once
    private val sending: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    fun observeMessages(chatId: String): Flow<List<MessageEntity>> = messageDao.observeByChat(chatId)

    suspend fun sendMessage(chatId: String, userId: String, text: String, replyTo: MessageEntity? = null) {
        val now = nextTs(chatId)
        val id = newId()
        val msg = MessageEntity(
            id = id, clientMessageId = id, chatId = chatId, senderUserId = userId, text = text,
            status = MessageStatus.PENDING, createdAt = now, serverReceivedAt = null, editedAt = null, deletedAt = null,
            replyToId = replyTo?.id, replyToFrom = replyTo?.senderUserId, replyToText = replyTo?.text,
        )
        insertLocal(msg)
        chatDao.updateLastMessage(chatId, text, now, 0)
        push(msg)
    }

    /** A message whose attachment is still being uploaded; returns its clientMessageId. */
    suspend fun createLocalMessage(chatId: String, userId: String, text: String, attachment: MessageAttachment): String {
        val now = nextTs(chatId)
        val id = newId()
        insertLocal(MessageEntity(
            id = id, clientMessageId = id, chatId = chatId, senderUserId = userId, text = text,
            status = MessageStatus.PENDING, createdAt = now, serverReceivedAt = null, editedAt = null, deletedAt = null,
            attachmentsJson = MessageAttachment.toJsonArray(listOf(attachment)),
        ))
        chatDao.updateLastMessage(chatId, text.ifBlank { attachment.name }, now, 0)
        return id
    }

    /**
     * The upload is done: the message now points at the stored file (under the name the file was
     * picked with, which the stored copy lost) and goes to the server.
     */
    suspend fun finalizeUpload(chatId: String, senderUserId: String, clientMessageId: String, text: String, attachment: MessageAttachment) {
        val msg = messageDao.getByClientId(senderUserId, clientMessageId) ?: return
        val name = MessageAttachment.fromJsonArray(msg.attachmentsJson).firstOrNull()?.name ?: attachment.name
        val updated = msg.copy(text = text, attachmentsJson = MessageAttachment.toJsonArray(listOf(attachment.copy(name = name))))
        messageDao.upsert(updated)
        push(updated)
    }

    suspend fun markUploadFailed(senderUserId: String, clientMessageId: String) =
        messageDao.markFailed(senderUserId, clientMessageId)

    /** Own pending messages whose attachment is still a file on this device (not being uploaded after a restart). */
    suspend fun getStuckInternalUploads(senderUserId: String): List<MessageEntity> =
        messageDao.getPendingLocalUploads(senderUserId)

    suspend fun resetToUploadPending(senderUserId: String, clientMessageId: String) =
        messageDao.markPending(senderUserId, clientMessageId)

    /** Sends again; a message whose attachment is still local is uploaded again by the next sync cycle. */
    suspend fun retryMessage(chatId: String, userId: String, clientMessageId: String, text: String) {
        val msg = messageDao.getByClientId(userId, clientMessageId) ?: return
        messageDao.markPending(userId, clientMessageId)
        if (hasLocalAttachment(msg)) return
        push(msg.copy(text = text, status = MessageStatus.PENDING))
    }

    /** Sends every own message the server has not confirmed (attachments still local excepted). */
    suspend fun flushOutbox(myId: String) {
        for (msg in messageDao.getUnsent(myId)) {
            if (msg.deletedAt != null || hasLocalAttachment(msg)) continue
            push(msg)
        }
    }

    suspend fun editMessage(chatId: String, message: MessageEntity, newText: String): Unit = syncMutex.withLock {
        val now = System.currentTimeMillis()
        val edited = (messageDao.getById(message.id) ?: message).copy(text = newText, editedAt = now)
        messageDao.upsert(edited)
        refreshPreview(chatId)
        // An unsent message goes out with its new text through the outbox
        if (edited.status != MessageStatus.SENT) return
        updateOnServer(chatId, edited) { serverCopy, key ->
            val (iv, ct) = crypto.encryptText(newText, key)
            serverCopy.put("iv", iv).put("ct", ct).put("edited", now)
        }
    }

    /** Soft delete: the message stays, marked deleted, without its text and attachment. */
    suspend fun deleteMessage(chatId: String, message: MessageEntity): Unit = syncMutex.withLock {
        val now = System.currentTimeMillis()
        val deleted = (messageDao.getById(message.id) ?: message).copy(text = null, attachmentsJson = null, deletedAt = now)
        messageDao.upsert(deleted)
        refreshPreview(chatId)
        if (deleted.status != MessageStatus.SENT) return
        updateOnServer(chatId, deleted) { serverCopy, _ ->
            serverCopy.remove("iv"); serverCopy.remove("ct"); serverCopy.remove("att")
            serverCopy.put("deleted", now)
        }
    }

    /** Adds or removes [userId] under [emoji] in the reactions {emoji: [userIds]}. */
    suspend fun toggleReaction(chatId: String, message: MessageEntity, emoji: String, userId: String): Unit = syncMutex.withLock {
        val current = messageDao.getById(message.id) ?: message
        messageDao.upsert(current.copy(reactionsJson = toggled(JSONObject(current.reactionsJson), emoji, userId).toString()))
        if (current.status != MessageStatus.SENT) return
        val stored = updateOnServer(chatId, current) { serverCopy, _ ->
            serverCopy.put("reactions", toggled(serverCopy.optJSONObject("reactions") ?: JSONObject(), emoji, userId))
        } ?: return
        messageDao.getById(message.id)?.let { messageDao.upsert(it.copy(reactionsJson = stored.getJSONObject("reactions").toString())) }
    }

    /**
     * Fetches the chat's messages from the server into Room. Without [forceRefresh] (chat not
     * open) a chat is fetched only when its last message time (sw_lastmsg) is newer than the newest
     * message here; new messages from others then count as unread and are notified.
     */
    suspend fun syncMessages(chatId: String, forceRefresh: Boolean = false): Unit = syncMutex.withLock {
        val chat = chatDao.getById(chatId) ?: return
        val newestLocal = messageDao.newestCreatedAt(chatId)
        if (!forceRefresh && newestLocal != null && (chat.lastMessageAt ?: 0L) <= newestLocal) return
        val key = groupKey(chatId) ?: return
        val server = runCatching { fetchServerMessages(chatId) }.onFailure { Logger.w(TAG, "syncMessages $chatId: $it") }.getOrNull() ?: return
        val myEmail = client.getCurrentEmail()
        val now = ClockSync.nowMillis()
        val fresh = mutableListOf<MessageEntity>()
        var changed = 0
        var unreadable = 0
        for (id in server.keys()) {
            val incoming = server.optJSONObject(id)?.let { fromServer(chatId, it, key) }
            if (incoming == null) { unreadable++; continue }
            val local = messageDao.getById(incoming.id)
            if (local == incoming) continue
            insertLocal(incoming)
            changed++
            val mine = incoming.senderUserId.equals(myEmail, ignoreCase = true)
            val isNew = if (newestLocal == null) incoming.createdAt >= now - RECENT_MESSAGE_THRESHOLD_MS else incoming.createdAt > newestLocal
            if (local == null && !mine && incoming.deletedAt == null && isNew) fresh.add(incoming)
        }
        if (unreadable > 0) Logger.w(TAG, "syncMessages $chatId: $unreadable messages could not be decrypted")
        if (changed == 0) return
        val unseen = if (forceRefresh) emptyList() else fresh
        refreshPreview(chatId, unseen.size)
        for (msg in unseen.sortedBy { it.createdAt }) {
            notificationHelper.notifyNewMessage(chatId, chat.displayName, msg.senderUserId, preview(msg))
        }
    }

    /** Fetches the whole history of the chat from the server. */
    suspend fun loadHistory(chatId: String) = syncMessages(chatId, forceRefresh = true)

    /** Puts back on the server the sent messages kept here that the server no longer has. */
    suspend fun uploadLocalHistory(chatId: String) {
        runCatching {
            val key = groupKey(chatId) ?: return
            val server = fetchServerMessages(chatId) ?: return
            for (msg in messageDao.getByChat(chatId).filter { it.status == MessageStatus.SENT && !server.has(it.id) }) {
                client.sendAuthenticated(JSONObject().apply {
                    put(".command", "setVariable")
                    put("path", "${ns(chatId)}/${msg.id}")
                    put("value", toServer(msg, key))
                })
            }
        }.onFailure { Logger.w(TAG, "uploadLocalHistory $chatId: $it") }
    }

    /** Deletes rows that have nothing to show: no text, no attachment, not deleted. */
    suspend fun purgeUndecryptableMessages(): Int {
        val ids = messageDao.getUnreadableIds()
        ids.chunked(500).forEach { messageDao.deleteByIds(it) }
        return ids.size
    }

    /** Messages stored with a blank or "null" sender get the sender of their server copy (own unsent ones: this user). */
    suspend fun repairNullSenderMessages() {
        val broken = messageDao.getWithNullSender()
        if (broken.isEmpty()) return
        val me = client.getCurrentEmail()
        for ((chatId, msgs) in broken.groupBy { it.chatId }) {
            val server = runCatching { fetchServerMessages(chatId) }.getOrNull()
            for (msg in msgs) {
                val from = server?.optJSONObject(msg.id)?.optString("from")?.takeIf { it.isNotBlank() && it != "null" }
                    ?: me.takeIf { msg.status != MessageStatus.SENT }
                    ?: continue
                insertLocal(msg.copy(senderUserId = from))
            }
        }
    }

    /** Looks up the profile name of every message sender that has none yet. */
    suspend fun backfillSenderNames() {
        for (id in messageDao.getSenderIds().filter { it.isNotBlank() && it != "null" }) {
            runCatching { chatRepository.fetchUserDisplayName(id) }
        }
    }

    /** Hands the recent messages, as stored on the server (encrypted), to the BLE relay. */
    suspend fun feedRecentMessagesToRelay(withinMs: Long) {
        val keys = mutableMapOf<String, SecretKey?>()
        for (msg in messageDao.getSince(System.currentTimeMillis() - withinMs)) {
            if (hasLocalAttachment(msg)) continue
            val key = keys.getOrPut(msg.chatId) { groupKey(msg.chatId) } ?: continue
            val priority = if (MessageAttachment.fromJsonArray(msg.attachmentsJson).isEmpty()) RelayPriority.TEXT else RelayPriority.MEDIA
            val header = RelayHeader(
                chatIdToRelayDestinationId(msg.chatId), msgIdToRelayUuid(msg.id), RelayHeader.DEFAULT_TTL, priority, msg.createdAt / 1000,
            )
            relayFloodEngine.originate(header, toServer(msg, key).toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Server-side speech-to-text; throws with the server's reason when it refuses. */
    suspend fun speechToText(base64Audio: String, format: String): String? {
        val resp = client.sendAuthenticated(JSONObject().apply {
            put(".command", "speechToText")
            put("audio", base64Audio)
            put("format", format)
        })
        if (resp.optString(".status") != "ok") throw IllegalStateException(resp.optString(".reason").ifBlank { "speech-to-text failed" })
        return resp.optString("text").takeIf { it.isNotBlank() }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Puts the message on the server: PENDING → SENT, or FAILED. */
    private suspend fun push(msg: MessageEntity): Boolean {
        if (!sending.add(msg.clientMessageId)) return false
        try {
            val ok = runCatching {
                val key = groupKey(msg.chatId) ?: throw IllegalStateException("no group key for ${msg.chatId}")
                client.sendAuthenticated(JSONObject().apply {
                    put(".command", "setVariable")
                    put("path", "${ns(msg.chatId)}/${msg.id}")
                    put("value", toServer(msg, key))
                }).optString(".status") == "ok"
            }.onFailure { Logger.w(TAG, "send ${msg.id} failed: $it") }.getOrDefault(false)
            val current = messageDao.getById(msg.id) ?: msg
            messageDao.upsert(
                // Edited while on its way: the outbox sends the new text
                if (ok && current.text != msg.text) current
                else if (ok) current.copy(status = MessageStatus.SENT, serverReceivedAt = System.currentTimeMillis())
                else current.copy(status = MessageStatus.FAILED)
            )
            if (ok) afterSend(msg)
            return ok
        } finally {
            sending.remove(msg.clientMessageId)
        }
    }

    private suspend fun afterSend(msg: MessageEntity) {
        runCatching {
            client.sendAuthenticated(JSONObject().apply {
                put(".command", "setVariable")
                put("path", "sw_lastmsg/${msg.chatId}")
                put("value", msg.createdAt)
            })
        }.onFailure { Logger.w(TAG, "sw_lastmsg ${msg.chatId}: $it") }
        val chat = chatDao.getById(msg.chatId)
        // The receiver of a direct chat knows it by the sender's name
        val chatName = if (chat?.isGroup == true) chat.peerDisplayName else msg.senderUserId
        fcmSender.notifyGroupMessage(msg.chatId, chatName, msg.senderUserId, preview(msg))
    }

    /** Reads the server copy of the message, changes it and writes it back; returns the new copy. */
    private suspend fun updateOnServer(chatId: String, msg: MessageEntity, change: (JSONObject, SecretKey) -> Unit): JSONObject? =
        runCatching {
            val key = groupKey(chatId) ?: return null
            val serverCopy = fetchServerMessages(chatId)?.optJSONObject(msg.id) ?: toServer(msg, key)
            change(serverCopy, key)
            val resp = client.sendAuthenticated(JSONObject().apply {
                put(".command", "setVariable")
                put("path", "${ns(chatId)}/${msg.id}")
                put("value", serverCopy)
            })
            serverCopy.takeIf { resp.optString(".status") == "ok" }
        }.onFailure { Logger.w(TAG, "update ${msg.id} failed: $it") }.getOrNull()

    private suspend fun fetchServerMessages(chatId: String): JSONObject? {
        val resp = client.sendAuthenticated(JSONObject().apply {
            put(".command", "getAllVariables")
            put("path", ns(chatId))
        })
        if (resp.optString(".status") != "ok") return null
        return resp.optJSONObject(".value") ?: JSONObject()
    }

    private suspend fun groupKey(chatId: String): SecretKey? =
        keyRepository.getCachedGroupKey(chatId)
            ?: if (keyRepository.keysReady.value) keyRepository.loadGroupKey(chatId) else null

    /** Senders must exist in users before their messages (ON DELETE RESTRICT). */
    private suspend fun insertLocal(msg: MessageEntity) {
        val now = System.currentTimeMillis()
        val sender = msg.senderUserId
        userDao.insertIfAbsent(UserEntity(sender, sender, sender.substringBefore('@'), null, now, now))
        messageDao.upsert(msg)
    }

    /** Sets the chat list preview from the newest message here. */
    private suspend fun refreshPreview(chatId: String, addUnread: Int = 0) {
        val newest = messageDao.getByChat(chatId).lastOrNull() ?: return
        chatDao.updateLastMessage(chatId, if (newest.deletedAt != null) null else preview(newest), newest.createdAt, addUnread)
    }

    private fun toServer(msg: MessageEntity, key: SecretKey): JSONObject = JSONObject().apply {
        put("id", msg.id)
        put("cid", msg.clientMessageId)
        put("from", msg.senderUserId)
        put("ts", msg.createdAt)
        if (msg.deletedAt == null) {
            val (iv, ct) = crypto.encryptText(msg.text ?: "", key)
            put("iv", iv)
            put("ct", ct)
            msg.attachmentsJson?.let { put("att", JSONArray(it)) }
        } else {
            put("deleted", msg.deletedAt)
        }
        msg.editedAt?.let { put("edited", it) }
        put("reactions", JSONObject(msg.reactionsJson))
        msg.replyToId?.let { put("replyTo", it) }
        msg.replyToFrom?.let { put("replyFrom", it) }
        msg.replyToText?.let { put("replyText", crypto.encryptText(it, key).let { (iv, ct) -> "$iv:$ct" }) }
    }

    /** Null when the text cannot be decrypted with [key]. */
    private fun fromServer(chatId: String, obj: JSONObject, key: SecretKey): MessageEntity? {
        val id = obj.optString("id").ifBlank { return null }
        val ts = obj.optLong("ts")
        val deletedAt = obj.optLong("deleted").takeIf { it > 0 }
        val text = if (deletedAt != null) null
        else runCatching { crypto.decryptText(obj.getString("iv"), obj.getString("ct"), key) }.getOrElse { return null }
        val replyText = obj.optString("replyText").takeIf { it.contains(':') }?.let { v ->
            runCatching { crypto.decryptText(v.substringBefore(':'), v.substringAfter(':'), key) }.getOrNull()
        }
        return MessageEntity(
            id = id,
            clientMessageId = obj.optString("cid").ifBlank { id },
            chatId = chatId,
            senderUserId = obj.optString("from"),
            text = text,
            status = MessageStatus.SENT,
            createdAt = ts,
            serverReceivedAt = ts,
            editedAt = obj.optLong("edited").takeIf { it > 0 },
            deletedAt = deletedAt,
            attachmentsJson = if (deletedAt != null) null else obj.optJSONArray("att")?.toString(),
            reactionsJson = obj.optJSONObject("reactions")?.toString() ?: "{}",
            replyToId = obj.optString("replyTo").ifBlank { null },
            replyToFrom = obj.optString("replyFrom").ifBlank { null },
            replyToText = replyText,
        )
    }

    private fun toggled(reactions: JSONObject, emoji: String, userId: String): JSONObject {
        val users = reactions.optJSONArray(emoji)?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        val next = if (userId in users) users - userId else users + userId
        if (next.isEmpty()) reactions.remove(emoji) else reactions.put(emoji, JSONArray(next))
        return reactions
    }

    private fun hasLocalAttachment(msg: MessageEntity): Boolean =
        MessageAttachment.fromJsonArray(msg.attachmentsJson).any { it.url.startsWith("file://") || it.url.startsWith("content://") }

    private fun preview(msg: MessageEntity): String =
        msg.text?.takeIf { it.isNotBlank() } ?: MessageAttachment.fromJsonArray(msg.attachmentsJson).firstOrNull()?.name ?: ""

    /** Server time, but never before the newest message here, so own messages keep their order. */
    private suspend fun nextTs(chatId: String): Long =
        maxOf(ClockSync.nowMillis(), (messageDao.newestCreatedAt(chatId) ?: 0L) + 1)

    private fun ns(chatId: String) = "msgs_$chatId"

    private fun newId() = UUID.randomUUID().toString().replace("-", "")
}
