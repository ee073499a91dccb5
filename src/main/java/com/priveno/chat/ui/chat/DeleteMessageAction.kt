/*
 * Zero-argument callback that asks the view model to delete the one message it was built with.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.MessageEntity

internal class DeleteMessageAction(
    private val viewModel: ChatViewModel,
    private val message: MessageEntity,
) : () -> Unit {
    override fun invoke() { viewModel.deleteMessage(message) }
}
