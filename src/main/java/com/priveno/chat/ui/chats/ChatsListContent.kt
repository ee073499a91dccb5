package com.priveno.chat.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.data.repository.CallRepository

/**
 * The content area of the chats list: a search field above the chat rows.
 *
 * Displays an empty-state placeholder when the list is empty and not loading.
 * Otherwise renders all chat rows inside a `LazyColumn` with keyed items.
 *
 * @param chats List of chats to show.
 * @param activeCalls Reactive map of chat id → ongoing call.
 * @param presenceMap Reactive map of uid → online state.
 * @param avatarRepo Source of avatar images for the rows.
 * @param onChatClick Invoked when the user taps a chat row.
 * @param uiState Holds the current search query and loading flag.
 * @param onSearchQueryChanged Invoked when the search query changes.
 * @param chatToDelete Mutable state for the delete confirmation dialog target.
 */
@Composable
private fun ChatsListContent(
    chats: List<ChatEntity>,
    activeCalls: Map<String, CallRepository.CallInfo>,
    presenceMap: Map<String, Boolean>,
    avatarRepo: AvatarRepository,
    onChatClick: (String) -> Unit,
    uiState: ChatsListUiState,
    onSearchQueryChanged: (String) -> Unit,
    chatToDelete: MutableState<ChatEntity?>,
) {
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = uiState.searchQuery,
            onValueChange = onSearchQueryChanged,
            placeholder = { Text("Search chats…") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            trailingIcon = {
                if (uiState.searchQuery.isNotEmpty()) {
                    // Clearing goes through the same callback as typing, so the holder of uiState
                    // stays the only place the query changes.
                    IconButton(onClick = { onSearchQueryChanged("") }) {
                        Icon(Icons.Default.Close, "Clear search")
                    }
                }
            },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )

        // An empty list while loading falls through to an empty LazyColumn, so the "No chats yet"
        // placeholder appears only once loading has finished.
        if (chats.isEmpty() && !uiState.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No chats yet. Tap + to start",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keying rows by chat id keeps each row's state, such as a partial swipe, attached
                // to its chat when the list changes order. Chat ids must be unique, or LazyColumn
                // throws. All rows share one content type. Presence applies only to direct chats:
                // groups pass null for isOnline, and a peer uid missing from the map counts as
                // offline. A swipe only records the chat in chatToDelete, and the confirmation
                // dialog acts on it later.
                items(
                    items = chats,
                    key = { it.id },
                    contentType = { _ -> null },
                ) { chat ->
                    SwipeableChatItem(
                        chat = chat,
                        isOnline = if (!chat.isGroup) presenceMap[chat.peerId] == true else null,
                        activeCall = activeCalls[chat.id],
                        avatarRepo = avatarRepo,
                        onClick = { onChatClick(chat.id) },
                        onDeleteLeave = { chatToDelete.value = chat },
                    )
                }
            }
        }
    }
}
