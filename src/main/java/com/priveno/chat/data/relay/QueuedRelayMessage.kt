/*
 * Pairs a relay header with its raw payload bytes for queue storage.
 */
package com.priveno.chat.data.relay

data class QueuedRelayMessage(
    val header: RelayHeader,
    val payload: ByteArray,
)
