package com.priveno.chat.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.data.repository.CallRepository
import kotlinx.coroutines.launch

/**
 * One row of the chats list: avatar with presence dot, name, last message, in-call mark and
 * unread count. A long press asks to delete or leave the chat.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatListItem(
    chat: ChatEntity,
    inCall: Boolean,
    online: Boolean,
    avatarRepo: AvatarRepository,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            if (chat.isGroup) {
                AvatarCircle(name = chat.displayName, modifier = Modifier.size(48.dp))
            } else {
                AvatarImage(peerId = chat.peerId, name = chat.displayName, modifier = Modifier.size(48.dp), repo = avatarRepo)
            }
            if (online) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(12.dp)
                        .border(2.dp, MaterialTheme.colorScheme.background, CircleShape)
                        .background(Color(0xFF4CAF50), CircleShape)
                        .semantics { contentDescription = "Online" }
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = chat.displayName,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = chat.lastMessageText ?: "",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (inCall) {
            Icon(
                Icons.Filled.Call,
                contentDescription = "In call",
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        if (chat.unreadCount > 0) {
            Badge(modifier = Modifier.padding(start = 8.dp)) { Text(chat.unreadCount.toString()) }
        }
    }
}

/**
 * A chat row that asks to delete or leave the chat when swiped away; isOnline is null for groups.
 */
@Composable
fun SwipeableChatItem(
    chat: ChatEntity,
    isOnline: Boolean?,
    activeCall: CallRepository.CallInfo?,
    avatarRepo: AvatarRepository,
    onClick: () -> Unit,
    onDeleteLeave: () -> Unit,
) {
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    SwipeToDismissBox(
        state = state,
        backgroundContent = {},
        onDismiss = { onDeleteLeave(); scope.launch { state.reset() } },
    ) {
        ChatListItem(chat, activeCall != null, isOnline == true, avatarRepo, onClick, onDeleteLeave)
    }
}
