/*
 * Each emission replaces the view model's whole message list rather than merging, so every emitted
 * list is taken as the complete set.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.MessageEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Publishes each emitted message list to [ChatViewModel._messages].
 */
internal class MessagesCollector(private val viewModel: ChatViewModel) : FlowCollector<List<MessageEntity>> {
	override suspend fun emit(value: List<MessageEntity>) {viewModel._messages.value = value}
}
