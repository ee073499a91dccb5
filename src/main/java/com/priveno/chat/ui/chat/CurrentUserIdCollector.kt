/*
 * Stores an emitted user id in the view model, skipping null, blank and the literal "null", so the
 * previous value stays.
 */
package com.priveno.chat.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentUserIdCollector(private val viewModel: ChatViewModel,
) : FlowCollector<String?> {
	override suspend fun emit(value: String?) {
		if(!value.isNullOrBlank() && value != "null") {
			viewModel._currentUserId.value = value
		}
	}
}
