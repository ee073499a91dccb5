package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.ChatEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Publishes each emitted chat to [ChatViewModel._chat] and starts peer presence
 * polling for non-group chats.
 */
internal class ChatEntityCollector(private val viewModel: ChatViewModel) : FlowCollector<ChatEntity?> {
	override suspend fun emit(value: ChatEntity?) {
		viewModel._chat.value = value
		// A null chat is still published. Polling is requested on every non-null, non-group
		// emission.
		if(value != null && !value.isGroup) {
			viewModel.startPeerPresencePolling(value.peerId)
		}
	}
}
