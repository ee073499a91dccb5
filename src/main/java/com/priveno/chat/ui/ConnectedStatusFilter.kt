/*
 * Wraps a collector so that only CONNECTED statuses reach it; every other status is dropped.
 */
package com.priveno.chat.ui

import com.priveno.chat.data.snc.SncStatus
import kotlinx.coroutines.flow.FlowCollector

class ConnectedStatusFilter(
	private val collector: FlowCollector<SncStatus>,
) : FlowCollector<SncStatus> {
	override suspend fun emit(value: SncStatus) {
		if (value == SncStatus.CONNECTED) {
			collector.emit(value)
		}
	}
}
