package com.priveno.chat.data.relay

/**
 * Plaintext header for a mesh relay message (27 bytes total on wire).
 *
 * Wire layout: [destId 6B][msgUuid 16B][ttl|priorityBit 1B][tsSeconds 4B big-endian]
 */
data class RelayHeader(
    /** 6-byte destination chatId hash */
    val destinationId: ByteArray,
    /** 16-byte message UUID */
    val msgUuid: ByteArray,
    /** TTL in [0, 127] */
    val ttl: Int,
    /** Priority flag derived from bit 7 of byte 22 */
    val priority: RelayPriority,
    /** Unix seconds as uint32 */
    val tsSeconds: Long,
) {
    companion object {
        const val HEADER_SIZE = 27
        const val DESTINATION_ID_SIZE = 6
        const val MSG_UUID_SIZE = 16
        const val MAX_TTL = 127
        const val DEFAULT_TTL = 100

        /**
         * Decodes a [RelayHeader] from raw bytes, or returns null if the
         * input is too short.
         */
        fun decode(bytes: ByteArray): RelayHeader? {
            if (bytes.size < HEADER_SIZE) return null
            val destinationId = bytes.copyOfRange(0, 6)
            val msgUuid = bytes.copyOfRange(6, 22)
            // Masks to 0..255 so the sign of the byte does not spread into the TTL and priority
            // bits.
            val ttlByte = bytes[22].toInt() and 0xFF
            // The low 7 bits hold the TTL, so a decoded TTL is always in 0..127 and passes the
            // range check in init.
            val ttl = ttlByte and 0x7F
            val priority = if ((ttlByte and 0x80) != 0) RelayPriority.MEDIA else RelayPriority.TEXT
            // Builds a big-endian uint32 inside a Long, so values at or above 2^31 stay positive.
            // For example, bytes 00 00 01 00 give 256.
            val tsSeconds = ((bytes[23].toLong() and 0xFFL) shl 24) or
                ((bytes[24].toLong() and 0xFFL) shl 16) or
                ((bytes[25].toLong() and 0xFFL) shl 8) or
                (bytes[26].toLong() and 0xFFL)
            return RelayHeader(destinationId, msgUuid, ttl, priority, tsSeconds)
        }
    }

    /**
     * Encodes the header into a fixed 27-byte array.
     */
    fun encode(): ByteArray {
        val buf = ByteArray(HEADER_SIZE)
        destinationId.copyInto(buf, destinationOffset = 0)
        msgUuid.copyInto(buf, destinationOffset = 6)
        // Bit 7 carries the MEDIA flag and bits 0..6 the TTL. For example, TTL 100 with MEDIA
        // gives 0x80 or 0x64, which is 0xE4.
        val ttlByte = (ttl and 0x7F) or (if (priority == RelayPriority.MEDIA) 0x80 else 0)
        buf[22] = ttlByte.toByte()
        // toByte keeps only the low 8 bits of each shift, which writes the timestamp in big-endian
        // order.
        buf[23] = (tsSeconds ushr 24).toByte()
        buf[24] = (tsSeconds ushr 16).toByte()
        buf[25] = (tsSeconds ushr 8).toByte()
        buf[26] = (tsSeconds and 0xFFL).toByte()
        return buf
    }

    /** Returns a new header with TTL decremented by 1, or null if already 0. */
    fun decremented(): RelayHeader? {
        // A message received with TTL 0 is dropped here and never queued, so a header created with
        // TTL N is forwarded at most N more times.
        if (ttl <= 0) return null
        return copy(ttl = ttl - 1)
    }

    /**
     * Arrays are compared by content, so two headers decoded from equal bytes are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RelayHeader) return false
        return destinationId.contentEquals(other.destinationId) &&
            msgUuid.contentEquals(other.msgUuid) &&
            ttl == other.ttl &&
            priority == other.priority &&
            tsSeconds == other.tsSeconds
    }

    override fun hashCode(): Int {
        var result = destinationId.contentHashCode()
        result = 31 * result + msgUuid.contentHashCode()
        result = 31 * result + ttl
        result = 31 * result + priority.hashCode()
        result = 31 * result + tsSeconds.hashCode()
        return result
    }

    /**
     * Every header, whether built directly or made by decode or copy, is checked here, so encode
     * always gets 6- and 16-byte arrays.
     */
    init {
        require(destinationId.size == DESTINATION_ID_SIZE) { "destinationId must be $DESTINATION_ID_SIZE bytes, got ${destinationId.size}" }
        require(msgUuid.size == MSG_UUID_SIZE) { "msgUuid must be $MSG_UUID_SIZE bytes, got ${msgUuid.size}" }
        require(ttl in 0..MAX_TTL) { "ttl must be in 0..$MAX_TTL, got $ttl" }
        require(tsSeconds in 0..0xFFFF_FFFFL) { "tsSeconds must fit in uint32, got $tsSeconds" }
    }
}
