/*
 * Builds the signed-in chats list from several ViewModel flows. uiState drives the search field,
 * error line, refresh indicator and new-chat dialog, while the chat rows, active calls, presence,
 * proxy status, connection mode and update readiness come from their own flows. Rows get the
 * chatToDelete holder, so a row can open the delete/leave dialog without going through the
 * ViewModel. That choice lives only in this composition. The dialog buttons hand their work to the
 * ViewModel.
 */
package com.priveno.chat.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.priveno.chat.R
import com.priveno.chat.data.db.entity.ChatEntity

/**
 * The chats list: proxy status in the title, search, pull-to-refresh list of chats, new-chat
 * dialog and the delete/leave confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsListScreen(
    onChatClick: (String) -> Unit,
    onSettingsClick: () -> Unit,
    onProfileClick: () -> Unit,
    onInstallUpdate: () -> Unit,
    viewModel: ChatsListViewModel = hiltViewModel(),
) {
    // SearchClearButton is built once per viewModel by the remember below, so it gets this State
    // holder rather than a value that would go stale.
    val uiState = viewModel.uiState.collectAsState()
    val chats = viewModel.chats.collectAsState().value
    val activeCalls = viewModel.activeCalls.collectAsState()
    val presenceMap = viewModel.presenceMap.collectAsState()
    val sncStatus = viewModel.sncStatus.collectAsState()
    val connMode = viewModel.connMode.collectAsState()
    val updateReady = viewModel.updateReady.collectAsState()
    val showOverflowMenu = remember { mutableStateOf(false) }
    // Kept in the composition, not the ViewModel, and handed to the row content. Non-null shows
    // the delete/leave dialog at the end of this function, and every exit from that dialog sets it
    // back to null.
    val chatToDelete = remember { mutableStateOf<ChatEntity?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These keyed remembers build the callbacks once and rebuild them only when their key changes,
    // so each recomposition passes the same instances on.
    val navigationBarContent = remember(onProfileClick) { NavigationBarContent(onProfileClick) }
    val searchClearButton = remember(viewModel) { SearchClearButton(viewModel, uiState) }
    val onSearchQueryChange = remember(viewModel) { SearchQueryChangeAction(viewModel) }
    val onRefresh = remember(viewModel) { RefreshAction(viewModel) }
    // Reading uiState.value here means any uiState change recomposes this whole function.
    val state = uiState.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SncTitleContent(sncStatus, connMode) },
                actions = {
                    TopBarActions(viewModel, onSettingsClick, showOverflowMenu, onInstallUpdate, scope, context, updateReady)
                },
            )
        },
        bottomBar = { NavigationBar { navigationBarContent(this) } },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = onSearchQueryChange,
                placeholder = { Text(stringResource(R.string.hint_search)) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { searchClearButton() },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
            state.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
            }
            // The indicator follows state.isLoading, so it stays visible until the ViewModel
            // clears that flag, not when onRefresh returns.
            PullToRefreshBox(isRefreshing = state.isLoading, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
                // Built from the current chats snapshot, so row index i always refers to chats[i].
                val itemContent = ChatItemContent(
                    chats, viewModel.avatarRepository, onChatClick, activeCalls, presenceMap, chatToDelete,
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by chat id rather than by position, so per-row state stays
                    // with its chat when the list reorders.
                    items(
                        count = chats.size,
                        key = ChatItemKeyFunction({ (it as ChatEntity).id }, chats),
                        contentType = ChatItemContentTypeFunction(DefaultItemKey, chats),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // Everything the new-chat dialog shows comes from uiState: whether it is open, the typed
    // address, its error and the creating flag.
    if (state.showNewChatDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissNewChatDialog,
            title = { Text("New chat") },
            text = {
                OutlinedTextField(
                    value = state.newChatEmail,
                    onValueChange = viewModel::onNewChatEmailChange,
                    label = { Text(stringResource(R.string.hint_email)) },
                    isError = state.newChatError != null,
                    supportingText = { state.newChatError?.let { Text(it) } },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = { viewModel.createDirectChat(onChatClick) }, enabled = !state.isCreatingChat) {
                    // The button is disabled while isCreatingChat is true, so a second tap cannot
                    // start a second create.
                    CreateButtonLabel(state.isCreatingChat)
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissNewChatDialog) { Text("Cancel") } },
        )
    }

    // Admins delete the chat and everyone else leaves it. For example, isAdmin false gives "Leave
    // this chat?" and leaveGroup(chat.id). The holder is cleared right after the call, without
    // waiting for its outcome.
    chatToDelete.value?.let { chat ->
        AlertDialog(
            onDismissRequest = { chatToDelete.value = null },
            title = { Text(chat.displayName) },
            text = { Text(if (chat.isAdmin) "Delete this chat?" else "Leave this chat?") },
            confirmButton = {
                TextButton(onClick = {
                    if (chat.isAdmin) viewModel.deleteGroup(chat.id) else viewModel.leaveGroup(chat.id)
                    chatToDelete.value = null
                }) { LeaveOrDeleteLabel(chat) }
            },
            dismissButton = { TextButton(onClick = { chatToDelete.value = null }) { Text("Cancel") } },
        )
    }
}
