package com.priveno.chat.data.relay

/**
 * Implementations may drop a payload silently; enqueue does not report whether the message was
 * stored.
 */
interface RelayQueue {
    suspend fun enqueue(header: RelayHeader, payload: ByteArray, nowMs: Long)
    /** Returns all queued messages whose payload file is still present. */
    suspend fun allMessages(): List<QueuedRelayMessage>
    suspend fun remove(msgUuidHex: String)
}
