/*
 * Holds one pending attachment upload with its message, chat, sender, file and progress state.
 */
package com.priveno.chat.data.upload

import android.net.Uri

data class UploadEntry(
    val clientMessageId: String,
    val chatId: String,
    val senderUserId: String,
    val uri: Uri,
    val fileName: String,
    val text: String,
    val progress: Float = 0f,
    val failed: Boolean = false,
)
