/*
 * Invoking it writes its chat into the shared nullable MutableState, so every reader of that state
 * recomposes with the new value.
 */
package com.priveno.chat.ui.chats

import androidx.compose.runtime.MutableState

import com.priveno.chat.data.db.entity.ChatEntity

@Suppress("FunctionName")
internal class ChatDeleteRequest(
    private val chat: ChatEntity,
    private val chatToDelete: MutableState<ChatEntity?>,
) : Function0<Unit> {
    override fun invoke() {
        chatToDelete.value = chat
    }
}
