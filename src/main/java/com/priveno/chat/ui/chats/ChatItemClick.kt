/*
 * Click action that passes only the stored chat's id, not the whole entity, to the callback.
 */
package com.priveno.chat.ui.chats

import com.priveno.chat.data.db.entity.ChatEntity

@Suppress("FunctionName")
internal class ChatItemClick(
    private val onChatClick: (String) -> Unit,
    private val chat: ChatEntity,
) : Function0<Unit> {
    override fun invoke() = onChatClick(chat.id)
}
