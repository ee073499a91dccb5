/*
 * Holds the chat screen's state as one immutable value that can be changed only through copy. It
 * covers the composer, peer presence, calls, edit and reply targets, the group members sheet and
 * add-member form, rename and leave dialogs, avatar upload and voice recording.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.MessageEntity
import com.priveno.chat.data.repository.CallRepository

/**
 * Every field has a default, so ChatUiState() gives a starting state with no dialog open, nothing
 * loading and no error.
 */
data class ChatUiState(
    val inputText: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val peerIsOnline: Boolean = false,
    val activeCall: CallRepository.CallInfo? = null,
    val pendingCallLaunch: CallLaunchData? = null,
    val editingMessage: MessageEntity? = null,
    val replyingTo: MessageEntity? = null,
    val showMembersSheet: Boolean = false,
    val members: List<MemberItem> = emptyList(),
    val membersLoading: Boolean = false,
    val isCurrentUserAdmin: Boolean = false,
    val addMemberEmail: String = "",
    val addMemberError: String? = null,
    val addMemberLoading: Boolean = false,
    val showRenameDialog: Boolean = false,
    val renameText: String = "",
    val renameError: String? = null,
    val showLeaveGroupDialog: Boolean = false,
    val groupAvatarVersion: Int = 0,
    val groupAvatarUploading: Boolean = false,
    // Voice recording state
    val isRecordingVoice: Boolean = false,
    val isTranscribing: Boolean = false,
)
