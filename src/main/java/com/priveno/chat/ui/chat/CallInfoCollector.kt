package com.priveno.chat.ui.chat

import com.priveno.chat.data.repository.CallRepository
import kotlinx.coroutines.flow.FlowCollector

internal class CallInfoCollector(private val viewModel: ChatViewModel, private val chatId: String,
) : FlowCollector<Map<String, CallRepository.CallInfo>> {
	override suspend fun emit(value: Map<String, CallRepository.CallInfo>) {
		// Only this chat's entry is kept, so a missing key sets activeCall to null.
		viewModel.update { copy(activeCall = value[chatId]) }
	}
}
