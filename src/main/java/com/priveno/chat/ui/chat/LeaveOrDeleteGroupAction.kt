/*
 * Deletes the group when the user is admin, otherwise leaves it; success calls onLeft, and failure
 * sets the matching error text in view model state.
 */
package com.priveno.chat.ui.chat

internal class LeaveOrDeleteGroupAction(private val isAdmin: Boolean,
	private val viewModel: ChatViewModel, private val chatId: String, private val onLeft: () -> Unit
) {

	suspend fun run() {
		val result =
			if(isAdmin) viewModel.chatRepository.deleteGroup(chatId) else viewModel.chatRepository.leaveGroup(chatId)
		if(result.isSuccess) onLeft()
		result.onFailure {
			viewModel.update {
				copy(
					error = if(isAdmin) "Failed to delete group"
					else "Failed to leave group"
				)
			}
		}
	}
}
