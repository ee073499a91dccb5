/*
 * Passes a chat id to onOpenChat unchanged, as a named callback object.
 */
package com.priveno.chat.ui.chat

internal class OpenChatHandler(private val onOpenChat: (String) -> Unit) : (String) -> Unit {
    override fun invoke(chatId: String) { onOpenChat(chatId) }
}
