package com.priveno.chat.data.relay

import java.security.MessageDigest
import java.util.UUID

/** Converts a byte array to a lowercase hex string. */
fun ByteArray.toRelayHex(): String = joinToString("") { "%02x".format(it) }

/** Converts a hex string to a byte array. */
fun String.relayHexToBytes(): ByteArray {
    // Character.digit returns -1 for a character that is not a hex digit, and that is not
    // rejected, so only the length is checked.
    require(length % 2 == 0) { "hex string must have an even length, got $length" }
    return ByteArray(length / 2) { i ->
        ((Character.digit(this[2 * i], 16) shl 4) +
         Character.digit(this[2 * i + 1], 16)).toByte()
    }
}

/**
 * Derives a 6-byte destination ID from a chatId string using SHA-256 truncation.
 */
fun chatIdToRelayDestinationId(chatId: String): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    // Keeps the first 6 of the 32 digest bytes, so different chatIds can map to the same
    // destination ID.
    return digest.digest(chatId.toByteArray(Charsets.UTF_8)).copyOf(RelayHeader.DESTINATION_ID_SIZE)
}

/**
 * Derives a 16-byte relay UUID from a message id string.
 */
fun msgIdToRelayUuid(msgId: String): ByteArray {
    // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same msgId always gives the same
    // relay UUID on every device.
    val uuid = UUID.nameUUIDFromBytes(msgId.toByteArray(Charsets.UTF_8))
    return uuid.toRelayBytes()
}

/**
 * Converts a UUID to a 16-byte array (big-endian).
 */
fun UUID.toRelayBytes(): ByteArray {
    val buf = ByteArray(16)
    val msb = mostSignificantBits
    val lsb = leastSignificantBits
    for (i in 0..7) {
        // For i = 0 the shift is 56, which puts the top byte first.
        buf[i] = (msb ushr (8 * (7 - i))).toByte()
    }
    for (i in 0..7) {
        buf[8 + i] = (lsb ushr (8 * (7 - i))).toByte()
    }
    return buf
}
