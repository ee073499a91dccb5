/*
 * Backs a single chat screen. init(chatId) connects repository flows to the state flows exposed
 * here, starts the presence, read-receipt and chat-sync polling loops, and starts one-off sync,
 * history and encryption setup. The UI actions change the shared ChatUiState through update and
 * launch repository calls in viewModelScope, all for the stored chatId. init must run first: until
 * it does, chatId is empty and currentUserId is null, so actions that need the user simply return.
 * onCleared stops the polling loops.
 */
package com.priveno.chat.ui.chat

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.api.AttachmentUploader
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.db.entity.MessageEntity
import com.priveno.chat.data.model.MessageAttachment
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.repository.ChatRepository
import com.priveno.chat.data.repository.InviteRepository
import com.priveno.chat.data.repository.KeyRepository
import com.priveno.chat.data.repository.MessageRepository
import com.priveno.chat.data.repository.PresenceRepository
import com.priveno.chat.data.repository.ReadReceiptRepository
import com.priveno.chat.data.sync.SyncManager
import com.priveno.chat.data.upload.UploadEntry
import com.priveno.chat.data.upload.UploadManager
import com.priveno.chat.notifications.NotificationHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Several dependencies and flows are internal rather than private, so code in the same module can
 * reach them; the action classes that receive this@ChatViewModel are such code.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    internal val chatRepository: ChatRepository,
    private val messageRepository: MessageRepository,
    private val authRepository: AuthRepository,
    private val presenceRepository: PresenceRepository,
    internal val callRepository: CallRepository,
    internal val syncManager: SyncManager,
    private val attachmentUploader: AttachmentUploader,
    private val uploadManager: UploadManager,
    val avatarRepository: AvatarRepository,
    private val keyRepository: KeyRepository,
    private val readReceiptRepository: ReadReceiptRepository,
    private val inviteRepository: InviteRepository,
    private val notificationHelper: NotificationHelper
) : ViewModel() {

    /**
     * Holds all screen-level UI state; the methods below change it through update at the end of
     * the class rather than by assigning the value.
     */
    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * Stays null until observeChat first emits; the encryption setup in init suspends until this
     * is non-null.
     */
    internal val _chat = MutableStateFlow<ChatEntity?>(null)
    val chat: StateFlow<ChatEntity?> = _chat.asStateFlow()

    /**
     * Replaced as a whole list on each emission from observeMessages; it is never edited in place.
     */
    internal val _messages = MutableStateFlow<List<MessageEntity>>(emptyList())
    val messages: StateFlow<List<MessageEntity>> = _messages.asStateFlow()

    /**
     * Null until the auth flow emits, and any action that needs the user id returns without effect
     * while it is null.
     */
    internal val _currentUserId = MutableStateFlow<String?>(null)
    val currentUserId: StateFlow<String?> = _currentUserId.asStateFlow()

    /**
     * Replaced with the full map from each read-receipt poll, every 10 seconds.
     */
    private val _peerReadTimestamps = MutableStateFlow<Map<String, Long>>(emptyMap())
    val peerReadTimestamps: StateFlow<Map<String, Long>> = _peerReadTimestamps.asStateFlow()

    /**
     * Passed through from uploadManager unfiltered, so it can contain uploads for other chats.
     */
    val uploads: StateFlow<Map<String, UploadEntry>> = uploadManager.uploads

    /**
     * Set by shareLink and reset to null by clearShareUrl once the UI has used it.
     */
    private val _shareUrl = MutableStateFlow<String?>(null)
    val shareUrl: StateFlow<String?> = _shareUrl.asStateFlow()

    /**
     * Empty until init; the equality check in init compares against it, so init("a") followed by
     * init("a") starts the collectors only once.
     */
    internal var chatId: String = ""
    /**
     * The job is kept so that starting the loop again cancels the previous one instead of running
     * two loops.
     */
    private var presenceJob: Job? = null
    private var readReceiptJob: Job? = null

    fun init(chatId: String) {
        if (this.chatId == chatId) return
        this.chatId = chatId
        // Opening the chat removes its pending message and missed-call notifications.
        notificationHelper.cancelMessageNotification(chatId)
        notificationHelper.cancelMissedCallNotification(chatId)
        // runCatching discards any failure, so a failed clear does not cancel viewModelScope or
        // stop init.
        viewModelScope.launch(Dispatchers.IO) { runCatching { chatRepository.clearMissedCall(chatId) } }

        viewModelScope.launch {
            authRepository.getCurrentUserId().collect { _currentUserId.value = it }
        }

        viewModelScope.launch {
            chatRepository.observeChat(chatId).collect { chat ->
                _chat.value = chat
                // Presence is polled only for direct chats. Each emission restarts the loop, so a
                // changed peerId redirects polling to the new peer.
                if (chat != null && !chat.isGroup) {
                    startPeerPresencePolling(chat.peerId)
                }
            }
        }

        viewModelScope.launch {
            messageRepository.observeMessages(chatId).collect { _messages.value = it }
        }

        // Detect active call via sync poll
        viewModelScope.launch {
            // A map with no entry for this chatId sets activeCall to null, which hides the call.
            syncManager.activeCalls.collect { activeCalls ->
                val call = activeCalls[chatId]
                update { copy(activeCall = call) }
            }
        }

        // Ties chat polling to viewModelScope; onCleared stops it explicitly.
        syncManager.startChatPolling(viewModelScope, chatId) {
            messageRepository.syncMessages(chatId, forceRefresh = true)
        }

        viewModelScope.launch(Dispatchers.IO) {
            chatRepository.checkAndAcceptInvite(chatId)
        }

        // This forced sync runs at the same time as the polling started above, so the screen does
        // not wait for the first poll.
        viewModelScope.launch { messageRepository.syncMessages(chatId, forceRefresh = true) }

        // Download history, then re-upload local history
        viewModelScope.launch(Dispatchers.IO) {
            // Both steps run in one coroutine, so the local history is uploaded only after
            // loadHistory returns.
            messageRepository.loadHistory(chatId)
            messageRepository.uploadLocalHistory(chatId)
        }

        // Load admin status
        viewModelScope.launch {
            // Only success changes isCurrentUserAdmin; on failure the flag keeps its current
            // value.
            chatRepository.getGroupInfo(chatId).onSuccess { info ->
                update { copy(isCurrentUserAdmin = info.isCurrentUserAdmin) }
            }
        }
        // Once user ID, keys and chat are ready, set up encryption
        viewModelScope.launch {
            // The three waits run in order and have no timeout. If keysReady never emits true,
            // encryption setup never runs.
            val userId = _currentUserId.filterNotNull().first()
            keyRepository.keysReady.filter { it }.first()
            val chat = _chat.filterNotNull().first()
            // A direct chat's members are the user and the peer. A group fetches its info again
            // and, if that fails, falls back to a list holding only the current user.
            val members = if (!chat.isGroup) listOf(userId, chat.peerId)
            else chatRepository.getGroupInfo(chatId).getOrNull()?.allMembers ?: listOf(userId)
            keyRepository.ensureEncryptionSetup(chatId, userId, members)
        }
        // Read receipts are polled for every chat type, unlike presence.
        startReadReceiptPolling(chatId)
    }

    internal fun startPeerPresencePolling(peerEmail: String) {
        presenceJob?.cancel()
        presenceJob = viewModelScope.launch {
            while (isActive) {
                val map = presenceRepository.getPresence(listOf(peerEmail))
                // A peer is online only if the map holds exactly true; a missing entry counts as
                // offline.
                update { copy(peerIsOnline = map[peerEmail] == true) }
                delay(5_000)
            }
        }
    }

    private fun startReadReceiptPolling(chatId: String) {
        readReceiptJob?.cancel()
        readReceiptJob = viewModelScope.launch {
            while (isActive) {
                val timestamps = readReceiptRepository.syncReadReceipts(chatId)
                _peerReadTimestamps.value = timestamps
                delay(10_000)
            }
        }
    }

    override fun onCleared() {
        // stopChatPolling takes no chat id, so it stops whatever polling syncManager is running.
        syncManager.stopChatPolling()
        presenceJob?.cancel()
        readReceiptJob?.cancel()
    }

    /**
     * Typing also clears any shown error.
     */
    fun onInputChange(text: String) = update { copy(inputText = text, error = null) }
    fun setRecordingVoice(active: Boolean) = update { copy(isRecordingVoice = active) }

    /**
     * Sets isTranscribing before the call and clears it afterwards. A failure sets error and
     * leaves the input text unchanged.
     */
    fun transcribeVoice(base64Audio: String, format: String) {
        update { copy(isTranscribing = true) }
        viewModelScope.launch {
            val transcribed = runCatching {
                messageRepository.speechToText(base64Audio, format)
            }.onFailure { e -> update { copy(error = e.message) } }.getOrNull()
            // The input is read after the transcription returns, so text typed during it is kept.
            // For example, "hello" plus a transcript of "world" gives "hello world".
            val current = _uiState.value.inputText
            val result = when {
                !transcribed.isNullOrBlank() && current.isNotBlank() -> "$current $transcribed"
                !transcribed.isNullOrBlank() -> transcribed
                else -> current
            }
            update { copy(inputText = result, isTranscribing = false) }
        }
    }

    fun sendMessage() {
        // While a message is being edited, Send submits the edit instead of creating a new
        // message.
        if (_uiState.value.editingMessage != null) { submitEdit(); return }
        val text = _uiState.value.inputText.trim()
        if (text.isBlank()) return
        val userId = _currentUserId.value ?: return
        // The reply target is read before update clears replyingTo, so the message still goes out
        // with its reply link.
        val reply = _uiState.value.replyingTo
        // The input is cleared before the send is launched, so this view model does not keep the
        // text if the send fails.
        update { copy(inputText = "", error = null, replyingTo = null) }
        viewModelScope.launch { messageRepository.sendMessage(chatId, userId, text, replyTo = reply) }
    }

    /**
     * A null message text becomes an empty input. Entering edit mode clears any reply, and
     * startReply clears edit mode, so at most one of the two is active.
     */
    fun startEdit(message: MessageEntity) =
        update { copy(inputText = message.text ?: "", editingMessage = message, replyingTo = null) }
    fun cancelEdit() = update { copy(inputText = "", editingMessage = null) }

    fun startReply(message: MessageEntity) =
        update { copy(replyingTo = message, editingMessage = null) }
    fun cancelReply() = update { copy(replyingTo = null) }

    private fun submitEdit() {
        // A blank edited text returns early and keeps edit mode and the input as they are.
        val message = _uiState.value.editingMessage ?: return
        val newText = _uiState.value.inputText.trim()
        if (newText.isBlank()) return
        update { copy(inputText = "", editingMessage = null) }
        viewModelScope.launch { messageRepository.editMessage(chatId, message, newText) }
    }

    fun deleteMessage(message: MessageEntity) {
        viewModelScope.launch { messageRepository.deleteMessage(chatId, message) }
    }

    fun toggleReaction(message: MessageEntity, emoji: String) {
        val userId = _currentUserId.value ?: return
        viewModelScope.launch { messageRepository.toggleReaction(chatId, message, emoji, userId) }
    }

    fun retryMessage(message: MessageEntity) {
        val userId = _currentUserId.value ?: return
        viewModelScope.launch {
            // The message is resent by its clientMessageId, and a null text is sent as an empty
            // string.
            messageRepository.retryMessage(chatId, userId, message.clientMessageId, message.text ?: "")
        }
    }

    fun markRead(lastMessageId: String, lastMessageTimestampMs: Long) {
        val userId = _currentUserId.value ?: return
        // chatId is copied before the coroutine starts so that the launched work uses the id read
        // at call time.
        val chatId = this.chatId
        notificationHelper.cancelMessageNotification(chatId)
        viewModelScope.launch {
            // The chat read mark and the read receipt are sent one after the other in the same
            // coroutine.
            chatRepository.markRead(chatId, lastMessageId)
            readReceiptRepository.markRead(chatId, userId, lastMessageTimestampMs)
        }
    }

    fun shareLink() {
        val chat = _chat.value ?: return
        viewModelScope.launch {
            // A direct chat shares a link built from the peer id. A group needs an invite token,
            // and a null token leaves shareUrl unset.
            if (!chat.isGroup) {
                _shareUrl.value = inviteRepository.buildDmUrl(chat.peerId)
            } else {
                val token = inviteRepository.getOrCreateToken(chatId) ?: return@launch
                _shareUrl.value = inviteRepository.buildGroupInviteUrl(chatId, token)
            }
        }
    }

    fun clearShareUrl() { _shareUrl.value = null }

    fun onFilesPicked(uris: List<Uri>) {
        val userId = _currentUserId.value ?: return
        val chatId = this.chatId
        // Each URI gets its own IO coroutine, so several files are handled in parallel and their
        // placeholders can appear in any order.
        uris.forEach { uri ->
            viewModelScope.launch(Dispatchers.IO) {
                val (fileName, mimeType) = attachmentUploader.getFileInfo(uri)
                val attType = mimeToType(mimeType)

                // Copy to internal storage, falling back to the picked URI
                val savedFile = attachmentUploader.copyToInternal(uri, fileName)
                // If copying fails, the placeholder and the upload use the picked URI itself.
                val localUri = savedFile?.let { Uri.fromFile(it) } ?: uri

                // Only videos get a thumbnail, and any thumbnail failure gives null instead of
                // aborting the attachment.
                val thumbnailUri = if (attType == "video") {
                    runCatching {
                        attachmentUploader.extractVideoThumbnailFile(localUri)
                            ?.let { Uri.fromFile(it).toString() }
                    }.getOrNull()
                } else null

                val placeholder = MessageAttachment(attType, localUri.toString(), fileName, thumbnailUri)
                // A local message with empty text shows the attachment at once. Its returned id
                // becomes the key of the upload entry, linking the upload to that message.
                val localId = messageRepository.createLocalMessage(chatId, userId, "", placeholder)
                uploadManager.submit(UploadEntry(localId, chatId, userId, localUri, fileName, ""))
            }
        }
    }

    /**
     * Matching is a case-sensitive prefix test: "image/png" gives "image", while "application/pdf"
     * and "Image/png" give "file".
     */
    private fun mimeToType(mime: String) = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("audio/") -> "audio"
        mime.startsWith("video/") -> "video"
        else -> "file"
    }

    fun startCall(mode: String) {
        val userId = _currentUserId.value ?: return
        val chatId = this.chatId
        // The peer name falls back to the chat id when the chat is not loaded or has no display
        // name.
        val peerName = _chat.value?.peerDisplayName ?: chatId
        viewModelScope.launch(Dispatchers.IO) {
            // The chat's own room, so caller and callee meet in the same one.
            StartCallAction(chatId, this@ChatViewModel, userId, mode, peerName).run()
        }
    }

    fun joinCall() {
        val call = _uiState.value.activeCall ?: return
        val userId = _currentUserId.value ?: return
        val peerName = _chat.value?.peerDisplayName ?: chatId
        // The launch request is stored in the state; the UI must call onCallLaunchConsumed
        // afterwards, or the same request stays pending.
        update {
            // The room is the call's room id, the one the caller joined.
            copy(
                pendingCallLaunch = CallLaunchData(
                    roomId = call.roomId,
                    mode = call.mode,
                    identity = userId,
                    groupId = chatId,
                    chatName = peerName,
                    callId = call.callId
                )
            )
        }
    }

    fun endCall() {
        val chatId = this.chatId
        // With no active call, an empty call id is passed to endCall.
        val callId = _uiState.value.activeCall?.callId ?: ""
        viewModelScope.launch(Dispatchers.IO) {
            callRepository.endCall(callId, chatId)
            // Syncing the calls refreshes syncManager.activeCalls, which the collector in init
            // turns into a cleared activeCall.
            syncManager.syncCalls()
        }
    }

    fun onCallLaunchConsumed() = update { copy(pendingCallLaunch = null) }

    // --- Members sheet ---

    fun openMembersSheet() {
        // membersLoading stays true until loadMembers succeeds or fails.
        update { copy(showMembersSheet = true, membersLoading = true) }
        viewModelScope.launch { loadMembers() }
    }

    fun closeMembersSheet() = update { copy(showMembersSheet = false) }

    private suspend fun loadMembers() {
        chatRepository.getGroupInfo(chatId).onSuccess { info ->
            val members = info.allMembers
            val presenceMap = presenceRepository.getPresence(members)
            // Members are listed as admins first, then non-admin members, then observers not in
            // either list, shown as "invited" and always offline. For example, admins [a], members
            // [a, b] and observers [b, c] give a as admin, b as member and c as invited.
            val memberItems = info.admins.map { MemberItem(it, "admin", presenceMap[it] == true) } +
                info.members.filter { it !in info.admins }.map { MemberItem(it, "member", presenceMap[it] == true) } +
                info.observers.filter { it !in info.admins && it !in info.members }.map { MemberItem(it, "invited", false) }
            update { copy(members = memberItems, membersLoading = false, isCurrentUserAdmin = info.isCurrentUserAdmin) }
        }.onFailure {
            update { copy(membersLoading = false) }
        }
    }

    // --- Add member ---

    fun onAddMemberEmailChange(email: String) = update { copy(addMemberEmail = email, addMemberError = null) }

    fun submitAddMember() {
        val email = _uiState.value.addMemberEmail.trim().lowercase()
        if (email.isBlank()) { update { copy(addMemberError = "Enter email") }; return }
        update { copy(addMemberLoading = true, addMemberError = null) }
        val chatId = this.chatId
        viewModelScope.launch {
            chatRepository.addMember(chatId, email)
                .onSuccess {
                    update { copy(addMemberLoading = false, addMemberEmail = "") }
                    // The member list is reloaded before the group key is sent to the new member.
                    // Any failure shows "User not found", whatever its cause.
                    loadMembers()
                    keyRepository.distributeGroupKeyTo(chatId, email)
                }
                .onFailure { update { copy(addMemberLoading = false, addMemberError = "User not found") } }
        }
    }

    fun removeMember(email: String) {
        viewModelScope.launch {
            // A failed removal changes nothing and shows no error.
            chatRepository.removeMember(chatId, email)
                .onSuccess { loadMembers() }
        }
    }

    fun uploadGroupAvatar(uri: Uri) {
        val chatId = this.chatId
        update { copy(groupAvatarUploading = true) }
        viewModelScope.launch(Dispatchers.IO) {
            // The cached group avatar is invalidated before the upload and reloaded after it.
            // Incrementing groupAvatarVersion lets the UI detect the new image.
            avatarRepository.invalidateGroup(chatId)
            avatarRepository.uploadGroupAvatar(chatId, uri)
            avatarRepository.loadGroupAvatar(chatId)
            update { copy(groupAvatarUploading = false, groupAvatarVersion = groupAvatarVersion + 1) }
        }
    }

    // --- New direct chat ---

    fun openDirectChat(email: String, onOpened: (String) -> Unit) {
        viewModelScope.launch {
            // onOpened runs only when the chat is created; a failure is ignored.
            chatRepository.createDirectChat(email)
                .onSuccess { chat -> onOpened(chat.id) }
        }
    }

    // --- Group rename ---

    fun openRenameDialog() {
        // Prefills the dialog with a non-blank local alias, else the display name, else an empty
        // string.
        val current = _chat.value?.localAlias?.takeIf { it.isNotBlank() } ?: _chat.value?.peerDisplayName ?: ""
        update { copy(showRenameDialog = true, renameText = current, renameError = null) }
    }

    fun dismissRenameDialog() = update { copy(showRenameDialog = false) }

    // --- Leave group ---

    fun openLeaveGroupDialog() = update { copy(showLeaveGroupDialog = true) }
    fun dismissLeaveGroupDialog() = update { copy(showLeaveGroupDialog = false) }

    fun leaveOrDeleteGroup(onLeft: () -> Unit) {
        val chatId = this.chatId
        // The admin flag is read when the call is made, so it decides between delete and leave
        // even if it changes later.
        val isAdmin = _uiState.value.isCurrentUserAdmin
        update { copy(showLeaveGroupDialog = false) }
        viewModelScope.launch {
            // Admins delete the group, others leave it; onLeft runs only on success.
            LeaveOrDeleteGroupAction(isAdmin, this@ChatViewModel, chatId, onLeft).run()
        }
    }

    fun onRenameTextChange(text: String) = update { copy(renameText = text, renameError = null) }

    fun submitRename() {
        val newName = _uiState.value.renameText.trim()
        if (newName.isBlank()) { update { copy(renameError = "Name cannot be empty") }; return }
        // The chat may still be null here; it is passed to SubmitRenameAction as it is.
        val chat = _chat.value
        val isAdmin = _uiState.value.isCurrentUserAdmin
        viewModelScope.launch {
            // A DM is renamed, a group by its admin; a non-admin in a group only sets a local
            // alias. The dialog closes on success and shows the error otherwise.
            SubmitRenameAction(chat, this@ChatViewModel, newName, isAdmin).run()
        }
    }

    internal fun update(block: ChatUiState.() -> ChatUiState) {
        // The new state is built from the current value and set atomically, so concurrent updates
        // are not lost.
        _uiState.update { it.block() }
    }
}
