/*
 * Callback that asks the view model to retry its captured message.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.MessageEntity

internal class RetryMessageAction(
    private val viewModel: ChatViewModel,
    private val message: MessageEntity,
) : () -> Unit {
    override fun invoke() { viewModel.retryMessage(message) }
}
