/*
 * Callback that starts editing its captured message in the view model.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.MessageEntity

internal class EditAction(
    private val viewModel: ChatViewModel,
    private val message: MessageEntity,
) : () -> Unit {
    override fun invoke() { viewModel.startEdit(message) }
}
