package com.priveno.chat.service

internal const val CHANNEL_UPLOAD = "upload"

/**
 * Shared by startForeground and notify, so updates replace the foreground notification.
 */
internal const val NOTIF_ID = 2001
