/*
 * Runs a full sync by delegating to the chat sync and passing its Result through unchanged.
 */
package com.priveno.chat.data.repository

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SyncRepository @Inject constructor(
    private val chatRepository: ChatRepository,
) {
    suspend fun syncAll(): Result<Unit> = chatRepository.syncChats()
}
