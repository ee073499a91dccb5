/*
 * Callback that starts a reply to its captured message through the view model.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.MessageEntity

internal class ReplyAction(
    private val viewModel: ChatViewModel,
    private val message: MessageEntity,
) : () -> Unit {
    override fun invoke() { viewModel.startReply(message) }
}
