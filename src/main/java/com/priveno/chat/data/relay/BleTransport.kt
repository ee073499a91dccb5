/*
 * Contracts for the relay layer: a transport that discovers peers and sends or receives
 * header-plus-payload pairs, a seen set that removes duplicates by UUID, a priority enum, and
 * big-endian 32-bit helpers for the wire format.
 */
package com.priveno.chat.data.relay

import kotlinx.coroutines.flow.Flow

/** A link to nearby phones that carry relay envelopes (the BLE one is [AndroidBleTransport]). */
interface BleTransport {
    val localPeerId: String
    fun discoverPeers(): Flow<PeerHandle>
    suspend fun sendMessage(peer: PeerHandle, header: RelayHeader, payload: ByteArray): Boolean
    fun setOnMessageReceived(handler: suspend (RelayHeader, ByteArray) -> Unit)
}

data class PeerHandle(val id: String)

interface SeenSet {
    suspend fun hasSeen(msgUuidHex: String): Boolean
    suspend fun markSeen(msgUuidHex: String, nowMs: Long)
    suspend fun pruneExpired(nowMs: Long)
}

enum class RelayPriority { TEXT, MEDIA }

/** Four bytes, big-endian. */
fun writeUInt32BE(value: Int): ByteArray =
    byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

/**
 * Needs offset + 3 inside the array. The result is a signed Int, so bytes FF FF FF FF read as -1,
 * and writeUInt32BE(-1) writes those same four bytes, so the two round-trip.
 */
fun ByteArray.readUInt32BE(offset: Int): Int =
    ((this[offset].toInt() and 0xFF) shl 24) or ((this[offset + 1].toInt() and 0xFF) shl 16) or
        ((this[offset + 2].toInt() and 0xFF) shl 8) or (this[offset + 3].toInt() and 0xFF)
