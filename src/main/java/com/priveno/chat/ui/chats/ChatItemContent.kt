/*
 * Renders one lazy-list row by index. It looks up the chat, derives call and online flags from two
 * shared State maps, and passes them with remembered click and long-press actions to ChatListItem.
 */
package com.priveno.chat.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.repository.AvatarRepository

@Suppress("FunctionName")
class ChatItemContent(
    private val items: List<ChatEntity>,
    private val avatarRepo: AvatarRepository,
    private val onChatClick: (String) -> Unit,
    private val activeCallsDelegate: State<Map<String, Any?>>,
    private val presenceMapDelegate: State<Map<String, Boolean>>,
    private val chatToDeleteDelegate: MutableState<ChatEntity?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index is the lazy list index and must be within items.
        val chat = items[index]
        // Only the key's presence is checked, so a chat id mapped to null still counts as in a
        // call.
        val inCall = activeCallsDelegate.value.containsKey(chat.id)
        // Groups are never online, and a peer with a missing or false presence entry is offline
        // too.
        val isOnline = !chat.isGroup && presenceMapDelegate.value[chat.peerId] == true
        // Keyed on callback and chat, so the same action object is reused until either one
        // changes.
        val onClick = remember(onChatClick, chat) { ChatItemClick(onChatClick, chat) }
        val onLongClick = remember(chat) { ChatDeleteRequest(chat, chatToDeleteDelegate) }
        ChatListItem(
            chat = chat,
            inCall = inCall,
            online = isOnline,
            avatarRepo = avatarRepo,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    }
}
