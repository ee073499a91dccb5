/*
 * Starts a direct chat for an email, with a handler that hands chat ids on to onOpenChat.
 */
package com.priveno.chat.ui.chat

internal class DirectChatOpener(
    private val viewModel: ChatViewModel,
    private val onOpenChat: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(email: String) {
        viewModel.openDirectChat(email, OpenChatHandler(onOpenChat))
    }
}
