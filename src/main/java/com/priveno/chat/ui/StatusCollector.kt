/*
 * Reacts to every status it receives, without filtering, by starting a session check in the view
 * model's scope and then calling syncNow.
 */
package com.priveno.chat.ui

import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.snc.SncStatus
import com.priveno.chat.util.Logger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class StatusCollector(
	private val model: MainViewModel,
) : FlowCollector<SncStatus> {
	override suspend fun emit(value: SncStatus) {
		Logger.d("MainViewModel", "init/statusFlow: CONNECTED received — re-checking session and syncing")
		// launch returns at once with model.eh in its context, so syncNow runs without waiting for
		// checkSession to finish.
		model.viewModelScope.launch(model.eh) {
			Logger.d("MainViewModel", "init/statusFlow/checkSession: start")
			model.checkSession()
			Logger.d("MainViewModel", "init/statusFlow/checkSession: done")
		}
		Logger.d("MainViewModel", "init/statusFlow: calling syncNow")
		model.syncNow()
	}
}
