package com.priveno.chat.data.relay

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Managed flood relay.
 *
 * - On receive: if never seen before, mark seen and queue it for relay with a decremented TTL.
 * - On originate locally: mark seen and queue it for relay.
 * - On peer discovered: replay all queued messages to that peer.
 */
@Singleton
class RelayFloodEngine @Inject constructor(
    private val transport: BleTransport,
    private val seenSet: SeenSet,
    private val queue: RelayQueue,
) {
    private val clock: () -> Long = System::currentTimeMillis

    init {
        // Registered in init so incoming messages are handled from construction, even before start
        // is called.
        transport.setOnMessageReceived { header, payload ->
            onMessageReceived(header, payload)
        }
    }

    /**
     * Starts the flood engine: discovers peers and replays queued messages.
     */
    fun start(scope: CoroutineScope) {
        transport.discoverPeers().onEach { peer ->
            onPeerDiscovered(peer)
        }.launchIn(scope)
    }

    /**
     * Marks a locally originated message as seen and queues it for relay.
     */
    suspend fun originate(header: RelayHeader, payload: ByteArray) {
        // Marking the message seen first means that when a peer echoes it back, onMessageReceived
        // drops it as a duplicate.
        seenSet.markSeen(header.msgUuid.toRelayHex(), clock())
        queue.enqueue(header, payload, clock())
    }

    /**
     * Stores a newly received message and prepares it for relay.
     */
    suspend fun onMessageReceived(header: RelayHeader, payload: ByteArray) {
        val msgUuidHex = header.msgUuid.toRelayHex()

        // Duplicate check — drop already-seen messages.
        if (seenSet.hasSeen(msgUuidHex)) return

        // Marks the message seen before the TTL check, so a copy arriving with TTL 0 is still
        // recorded and any later copy of it is dropped.
        seenSet.markSeen(msgUuidHex, clock())

        // Decrement TTL — drop if exhausted.
        val relayedHeader = header.decremented() ?: return

        queue.enqueue(relayedHeader, payload, clock())
    }

    /**
     * Replays all queued messages to a newly discovered peer.
     */
    suspend fun onPeerDiscovered(peer: PeerHandle) {
        // Every queued message goes to each new peer, so a peer met again receives the same
        // messages again and must drop them with its own seen set.
        val messages = queue.allMessages()
        for (msg in messages) {
            transport.sendMessage(peer, msg.header, msg.payload)
        }
        // Note: queue is NOT cleared here.
    }
}
