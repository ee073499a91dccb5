package com.priveno.chat.ui

import androidx.lifecycle.viewModelScope

import com.priveno.chat.data.repository.ChatRepository
import com.priveno.chat.util.Logger

import kotlinx.coroutines.launch

private const val TAG = "MainViewModel"

/**
 * Handles an incoming deep-link by resolving it to a chat ID and
 * publishing it through [MainViewModel._pendingChatId].
 *
 * Resolution order:
 *   - `dm` set → resolved to the direct chat ID between the current email and `dm`
 *   - `group` set → opens that group, accepting `invite` first when one is given
 *   - otherwise the link is ignored
 */
internal fun MainViewModel.handleDeepLink(
    group: String?,
    invite: String?,
    dm: String?
) {
    viewModelScope.launch {
        // Only whether an invite is present is logged, so its value stays out of the log.
        Logger.d(TAG, "handleDeepLink: resolving group=$group invite=${invite != null} dm=$dm")
        // dm wins over group: when both are set, the group is not opened and any invite is not
        // accepted.
        val chatId = when {
            dm != null -> {
                val myEmail = client.getCurrentEmail() ?: run {
                    Logger.w(TAG, "handleDeepLink: no email for dm link")
                    // Returning here leaves _pendingChatId unchanged, so nothing is opened.
                    return@launch
                }
                // Made on the server when new, as the link asks to open it.
                chatRepository.createChat(listOf(dm))
                ChatRepository.directChatId(myEmail, dm)
            }
            group != null -> {
                if (invite != null) {
                    Logger.d(TAG, "handleDeepLink: accepting invite for group=$group")
                    // A failed invite is only logged; the group is opened anyway.
                    runCatching { inviteRepository.acceptInvite(group, invite, chatRepository) }
                        .onFailure { Logger.w(TAG, "handleDeepLink: acceptInvite failed: $it") }
                    chatRepository.refreshChatMembers(group)
                }
                group
            }
            else -> {
                Logger.w(TAG, "handleDeepLink: unrecognised URI params")
                return@launch
            }
        }
        Logger.d(TAG, "handleDeepLink: opening chatId=$chatId")
        // Set only after any invite attempt has finished.
        _pendingChatId.value = chatId
    }
}
