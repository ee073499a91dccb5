/*
 * Turns each snapshot of active calls into incoming-call events. One event goes out per call that
 * the current user did not start, that is not declined, and that has not been seen before.
 */
package com.priveno.chat.ui

import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.util.Logger
import kotlinx.coroutines.flow.FlowCollector

class ActiveCallsCollector(
	private val model: MainViewModel,
	private val myEmail: String,
) : FlowCollector<Map<String, CallRepository.CallInfo>> {
	private var prevCallKeys: Set<String> = emptySet()

	override suspend fun emit(value: Map<String, CallRepository.CallInfo>) {
		Logger.d("MainViewModel", "init/activeCalls: got ${value.size} calls")
		// A call's key is its groupId and ts joined by a colon, so group g1 at ts 5 gives g1:5. A
		// later call in the same group gets a new key.
		val currentKeys = value.values.map { "${it.groupId}:${it.ts}" }.toSet()
		// Remove keys for calls that ended.
		val endedKeys = prevCallKeys - currentKeys
		model.seenCallKeys.removeAll(endedKeys)
		prevCallKeys = currentKeys

		for (call in value.values) {
			if (call.from == myEmail) continue
			if (model.syncManager.isDeclined(call.groupId)) continue
			val callKey = "${call.groupId}:${call.ts}"
			// Own and declined calls are skipped before this add, so they are never put into
			// seenCallKeys.
			if (!model.seenCallKeys.add(callKey)) continue // already emitted
			Logger.d("MainViewModel", "init/activeCalls: new unseen call key=$callKey from=${call.from}")
			val entity = model.chatDao.getById(call.groupId)
			// Falls back to the caller's address when the chat row or its display name is missing.
			val chatName = entity?.peerDisplayName ?: call.from
			Logger.d("MainViewModel", "init/activeCalls: emitting IncomingCallEvent chatName=$chatName")
			model._incomingCall.tryEmit(MainViewModel.IncomingCallEvent(call, chatName))
		}
	}
}
