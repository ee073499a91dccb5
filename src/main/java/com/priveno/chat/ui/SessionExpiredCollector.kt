/*
 * Collects a Unit signal, logging a warning and calling the model's onSessionExpired on every
 * emission.
 */
package com.priveno.chat.ui

import com.priveno.chat.util.Logger
import kotlinx.coroutines.flow.FlowCollector

class SessionExpiredCollector(
	private val model: MainViewModel,
) : FlowCollector<Unit> {
	override suspend fun emit(value: Unit) {
		Logger.w("MainViewModel", "init/sessionExpired: received — calling onSessionExpired")
		model.onSessionExpired()
	}
}
