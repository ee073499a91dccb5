/*
 * Exposes an upstream Boolean flow with only its true values; each collect wraps the collector in
 * ChatViewModelFilterCollector.
 */
package com.priveno.chat.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelFilterFlow(
	private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		upstream.collect(ChatViewModelFilterCollector(collector))
	}
}
