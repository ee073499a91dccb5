/*
 * Takes an emoji and toggles that reaction on its captured message through the view model.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.data.db.entity.MessageEntity

internal class ToggleReactionAction(
    private val viewModel: ChatViewModel,
    private val message: MessageEntity,
) : (String) -> Unit {
    override fun invoke(emoji: String) { viewModel.toggleReaction(message, emoji) }
}
