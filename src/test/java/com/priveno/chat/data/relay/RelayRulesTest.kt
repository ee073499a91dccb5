package com.priveno.chat.data.relay

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.db.AppDatabase
import com.priveno.chat.data.relay.RelayQueuePolicy.MAX_AGE_MS
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the relay job rests on: the 27-byte header, the queue policy, the flood engine. */
@RunWith(RobolectricTestRunner::class)
class RelayRulesTest {
    private val dest = ByteArray(6) { (it + 1).toByte() }
    private fun uuid() = UUID.randomUUID().toRelayBytes()

    @Test fun headerEncoding() {
        val h = RelayHeader(dest, uuid(), 100, RelayPriority.MEDIA, 0xFFFF_FFFFL)
        val bytes = h.encode()
        assertEquals(RelayHeader.HEADER_SIZE, bytes.size)
        assertEquals(0xE4.toByte(), bytes[22]) // priority bit 7 over TTL 100
        assertArrayEquals(byteArrayOf(-1, -1, -1, -1), bytes.copyOfRange(23, 27))
        assertEquals(h, RelayHeader.decode(bytes))
        // Bytes past the header (the transport's length suffix) are ignored; fewer than 27 give null.
        assertEquals(h, RelayHeader.decode(bytes + writeUInt32BE(300)))
        assertNull(RelayHeader.decode(bytes.copyOf(26)))

        val text = RelayHeader(dest, uuid(), 127, RelayPriority.TEXT, 256).encode()
        assertEquals(0x7F.toByte(), text[22])
        assertArrayEquals(byteArrayOf(0, 0, 1, 0), text.copyOfRange(23, 27))
        val onlyBit = RelayHeader.decode(text.also { it[22] = 0x80.toByte() })!!
        assertEquals(0 to RelayPriority.MEDIA, onlyBit.ttl to onlyBit.priority)

        for (bad in listOf<() -> Unit>(
            { RelayHeader(dest, uuid(), 128, RelayPriority.TEXT, 0) },
            { RelayHeader(dest, uuid(), -1, RelayPriority.TEXT, 0) },
            { RelayHeader(dest, uuid(), 1, RelayPriority.TEXT, -1) },
            { RelayHeader(dest, uuid(), 1, RelayPriority.TEXT, 1L shl 32) },
            { RelayHeader(dest.copyOf(5), uuid(), 1, RelayPriority.TEXT, 0) },
            { RelayHeader(dest, uuid().copyOf(15), 1, RelayPriority.TEXT, 0) },
        )) assertThrows(IllegalArgumentException::class.java) { bad() }

        assertEquals(0, RelayHeader(dest, uuid(), 1, RelayPriority.TEXT, 0).decremented()!!.ttl)
        assertNull(RelayHeader(dest, uuid(), 0, RelayPriority.TEXT, 0).decremented())
    }

    @Test fun queuePolicy() {
        val now = 100 * MAX_AGE_MS
        val mb = 1_000_000L
        val expired = RelayQueueItem("expired", 10, RelayPriority.TEXT, now - MAX_AGE_MS - 1)
        val edge = RelayQueueItem("edge", 10, RelayPriority.TEXT, now - MAX_AGE_MS)
        assertTrue(RelayQueuePolicy.isExpired(expired, now))
        assertFalse(RelayQueuePolicy.isExpired(edge, now))
        // With room to spare only the expired go.
        assertEquals(listOf(expired), RelayQueuePolicy.selectEvictions(listOf(edge, expired), 10, now))

        // Over budget: media first (even the newest), then the oldest, and no more than needed.
        val media = RelayQueueItem("media", 400 * mb, RelayPriority.MEDIA, now)
        val oldText = RelayQueueItem("old", 300 * mb, RelayPriority.TEXT, now - 2000)
        val newText = RelayQueueItem("new", 300 * mb, RelayPriority.TEXT, now - 1000)
        val queue = listOf(newText, oldText, media, expired)
        assertEquals(listOf(expired, media), RelayQueuePolicy.selectEvictions(queue, 200 * mb, now))
        assertEquals(listOf(expired, media, oldText), RelayQueuePolicy.selectEvictions(queue, 600 * mb, now))
        assertTrue(RelayQueuePolicy.fitsBudgetAtAll(RelayQueuePolicy.MAX_QUEUE_BYTES))
        assertFalse(RelayQueuePolicy.fitsBudgetAtAll(RelayQueuePolicy.MAX_QUEUE_BYTES + 1))
    }

    /** Through the BleTransport interface (a transport that records), with the app's Room queue and seen set. */
    @Test fun floodEngineTtlAndDedup() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        val queue = RoomRelayQueue(db.relayMessageDao(), context)
        val seen = RoomSeenSet(db.relaySeenDao())
        val transport = RecordingTransport()
        val engine = RelayFloodEngine(transport, seen, queue)
        suspend fun queued() = queue.allMessages().associate { it.header.msgUuid.toRelayHex() to it.header.ttl }

        // Received: stored with TTL - 1; a second copy is dropped, whatever its TTL.
        val a = RelayHeader(dest, uuid(), 1, RelayPriority.TEXT, 10)
        transport.receive(a, byteArrayOf(1))
        transport.receive(a.copy(ttl = 50), byteArrayOf(2))
        assertEquals(mapOf(a.hex() to 0), queued())
        // TTL 0: not stored, but seen, so a later copy with TTL left is dropped too.
        val b = RelayHeader(dest, uuid(), 0, RelayPriority.TEXT, 10)
        transport.receive(b, byteArrayOf(3))
        transport.receive(b.copy(ttl = 5), byteArrayOf(3))
        assertEquals(setOf(a.hex()), queued().keys)
        assertTrue(seen.hasSeen(b.hex()))
        // Our own: queued with its full TTL, and its echo from a peer is dropped.
        val c = RelayHeader(dest, uuid(), RelayHeader.DEFAULT_TTL, RelayPriority.MEDIA, 10)
        engine.originate(c, byteArrayOf(4))
        transport.receive(c.copy(ttl = 99), byteArrayOf(5))
        assertEquals(mapOf(a.hex() to 0, c.hex() to RelayHeader.DEFAULT_TTL), queued())

        // Every queued message goes to each peer found, and stays queued for the next.
        engine.onPeerDiscovered(PeerHandle("p1"))
        engine.onPeerDiscovered(PeerHandle("p2"))
        assertEquals(listOf("p1", "p1", "p2", "p2"), transport.sent.map { it.first })
        assertEquals(setOf(a.hex(), c.hex()), transport.sent.map { it.second.hex() }.toSet())
        assertEquals(2, queued().size)
        db.close()
    }

    /** Messages come in on the transport's threads while the maintenance tick prunes the same set. */
    @Test fun inMemorySeenSetPrunesWhileMessagesAreMarked() = runBlocking {
        val seen = InMemorySeenSet()
        val marker = thread { runBlocking { repeat(200_000) { seen.markSeen("m$it", it.toLong()) } } }
        while (marker.isAlive) seen.pruneExpired(MAX_AGE_MS + 100_000)
        marker.join()
        seen.pruneExpired(MAX_AGE_MS + 100_000)
        assertFalse(seen.hasSeen("m99999"))
        assertTrue(seen.hasSeen("m100000"))
    }

    private fun RelayHeader.hex() = msgUuid.toRelayHex()

    private class RecordingTransport : BleTransport {
        override val localPeerId = "me"
        val sent = mutableListOf<Pair<String, RelayHeader>>()
        private lateinit var handler: suspend (RelayHeader, ByteArray) -> Unit
        suspend fun receive(header: RelayHeader, payload: ByteArray) = handler(header, payload)
        override fun discoverPeers(): Flow<PeerHandle> = emptyFlow()
        override suspend fun sendMessage(peer: PeerHandle, header: RelayHeader, payload: ByteArray): Boolean {
            sent += peer.id to header
            return true
        }
        override fun setOnMessageReceived(handler: suspend (RelayHeader, ByteArray) -> Unit) { this.handler = handler }
    }
}
