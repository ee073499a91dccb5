package com.priveno.chat.data.snc

/**
 * Server clock offset, fed by [ClockSyncInterceptor] with one sample per HTTP response
 * (server Date against the local midpoint of the request); the latest sample wins.
 */
object ClockSync {
    @Volatile
    private var offsetMs = 0L

    fun recordSample(serverTimeMs: Long, localMidpointMs: Long) {
        offsetMs = serverTimeMs - localMidpointMs
    }

    /** Local time corrected to the server's clock. */
    fun nowMillis(): Long = System.currentTimeMillis() + offsetMs
}
