/*
 * Registers a call for the chat's group room, triggers a call sync, then stores launch data as
 * pendingCallLaunch in view model state.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.repository.CallRepository

internal class StartCallAction(private val chatId: String, private val viewModel: ChatViewModel,
	private val email: String, private val mode: String, private val name: String,
) {

	suspend fun run() {
		val roomId = CallRepository.groupRoomId(chatId)
		// A null call id from the repository becomes an empty string, and the launch data is still
		// stored.
		val callId =
			viewModel.callRepository.startCall(chatId = chatId, callerEmail = email, roomId = roomId, mode = mode)
				?: ""

		viewModel.syncManager.syncCalls()
		viewModel.update {
			copy(
				pendingCallLaunch = CallLaunchData(
					roomId,
					mode,
					email,
					chatId,
					name,
					true,
					callId
				)
			)
		}
	}
}
