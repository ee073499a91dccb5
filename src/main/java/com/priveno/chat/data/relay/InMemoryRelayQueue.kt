/*
 * Holds relay messages in a map with no locking. Each message is keyed by the hex form of its
 * header's msgUuid.
 */
package com.priveno.chat.data.relay

class InMemoryRelayQueue : RelayQueue {
    private val items = mutableMapOf<String, QueuedRelayMessage>()

    override suspend fun enqueue(header: RelayHeader, payload: ByteArray, nowMs: Long) {
        // Enqueueing the same uuid again replaces the earlier entry rather than adding a
        // duplicate.
        items[header.msgUuid.toRelayHex()] = QueuedRelayMessage(header, payload)
    }

    override suspend fun allMessages(): List<QueuedRelayMessage> {
        return items.values.toList()
    }

    override suspend fun remove(msgUuidHex: String) {
        items.remove(msgUuidHex)
    }
}
