/*
 * Forwards only true values to the wrapped collector and drops every false emission.
 */
package com.priveno.chat.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelFilterCollector(
	private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		if(value) collector.emit(value)
	}
}
