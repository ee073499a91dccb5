/*
 * Renames a chat through one of three repository calls and reports the outcome through the view
 * model's rename dialog state.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.ChatEntity

internal class SubmitRenameAction(private val chat: ChatEntity?,
	private val viewModel: ChatViewModel, private val name: String, private val isAdmin: Boolean
) {
	suspend fun run() {
		// Non-group chats use renameDm; otherwise admins call renameGroup and others
		// setLocalAlias, and a null chat skips the first branch, always using the view model's
		// chatId.
		val result = when {
			chat != null && !chat.isGroup -> viewModel.chatRepository.renameDm(viewModel.chatId, name)
			isAdmin -> viewModel.chatRepository.renameGroup(viewModel.chatId, name)
			else -> viewModel.chatRepository.setLocalAlias(viewModel.chatId, name)
		}
		// The dialog closes only on success.
		if(result.isSuccess) viewModel.update { copy(showRenameDialog = false) }
		result.onFailure { viewModel.update { copy(renameError = "Failed to rename") } }
	}
}
