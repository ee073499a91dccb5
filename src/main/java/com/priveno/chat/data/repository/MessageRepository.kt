package com.priveno.chat.data.repository

/** Recency threshold for messages, in milliseconds. */
private const val RECENT_MESSAGE_THRESHOLD_MS = 5 * 60_000L
