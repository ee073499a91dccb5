package com.priveno.chat.data.sync

private const val TAG = "SyncManager"

// Session refresh every 20 minutes
private const val SESSION_REFRESH_INTERVAL_MS = 20 * 60 * 1_000L
// Poll chat messages every 1 s
private const val CHAT_POLL_INTERVAL_MS = 1_000L
// Poll call signaling every 2 s
private const val CALL_POLL_INTERVAL_MS = 2_000L
// Grace period for call events, in seconds
private const val CALL_GRACE_SECONDS = 30L
