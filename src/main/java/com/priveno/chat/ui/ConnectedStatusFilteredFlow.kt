/*
 * A status flow that passes on only CONNECTED values, by collecting the inner flow through
 * ConnectedStatusFilter.
 */
package com.priveno.chat.ui

import com.priveno.chat.data.snc.SncStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectedStatusFilteredFlow(
	private val inner: Flow<SncStatus>,
) : Flow<SncStatus> {
	override suspend fun collect(collector: FlowCollector<SncStatus>) {
		inner.collect(ConnectedStatusFilter(collector))
	}
}
