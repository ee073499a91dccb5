/*
 * Backs the chat list screen. It filters the stored chats by the search query kept in one UI state
 * flow, passes through connection, update and call status, and polls online presence for
 * direct-chat peers every five seconds. User actions change the UI state only through the private
 * update helper. Repository work runs in viewModelScope, so it stops when the view model is
 * cleared. The presence loop reads the filtered chat flow's current value, so it sees peers only
 * after that flow has a subscriber and has emitted.
 */
package com.priveno.chat.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.repository.ChatRepository
import com.priveno.chat.data.repository.PresenceRepository
import com.priveno.chat.data.repository.UpdateRepository
import com.priveno.chat.data.snc.ConnMode
import com.priveno.chat.data.snc.SncProxyManager
import com.priveno.chat.data.snc.SncStatus
import com.priveno.chat.data.sync.SyncManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * sncProxy and updateRepository are plain constructor parameters: they are read only by the
 * property initializers below and are not kept as fields.
 */
@HiltViewModel
class ChatsListViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    private val authRepository: AuthRepository,
    private val syncManager: SyncManager,
    val avatarRepository: AvatarRepository,
    private val presenceRepository: PresenceRepository,
    sncProxy:          SncProxyManager,
    updateRepository:  UpdateRepository
) : ViewModel() {

    // Connection status indicators — émettent uniquement si la valeur change
    val sncStatus:     StateFlow<SncStatus> = sncProxy.statusFlow
    val connMode:      StateFlow<ConnMode> = sncProxy.modeFlow
    /**
     * The upstream is collected only while the UI subscribes, and for 5 seconds after the last
     * subscriber leaves. It reads false until the first value arrives.
     */
    val updateReady:   StateFlow<Boolean>  = updateRepository.updateReady
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // ─── Real-time UI State ──────────────────────────────────────────────────

    private val _uiState = MutableStateFlow(ChatsListUiState())
    /**
     * Holds the search query, dialog fields, loading flag and error text. It is exposed read-only,
     * so every change goes through update.
     */
    val uiState: StateFlow<ChatsListUiState> = _uiState.asStateFlow()

    // ─── Cached chat list, filtered by search query ──────────────────────────

    val chats: StateFlow<List<ChatEntity>> = chatRepository.observeChats()
        .combine(_uiState.map { it.searchQuery }) { chatList, query ->
            if (query.isBlank()) chatList
            else chatList.filter { chat ->
                chat.displayName.contains(query, ignoreCase = true)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Observable des appels actifs, délégué au SyncManager.
     */
    val activeCalls: StateFlow<Map<String, CallRepository.CallInfo>> =
        syncManager.activeCalls

    // ─── Presence state ────────────────────────────────────────────────────

    /**
     * userId → isOnline.
     * Updated every 5 seconds via polling.
     */
    private val _presenceMap = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val presenceMap: StateFlow<Map<String, Boolean>> = _presenceMap.asStateFlow()

    /**
     * Boucle de polling présence : toutes les 5s, récupère les IDs des pairs
     * (chats DIRECT uniquement) et met à jour [_presenceMap].
     */
    init {
        viewModelScope.launch {
            while (isActive) {
                // This is the search-filtered list. With the query "ann", only peers of direct
                // chats whose name contains "ann" are polled. Before chats has a subscriber, the
                // list is empty.
                val peerIds = chats.value
                    .filter { !it.isGroup }
                    .map { it.peerId }
                // When there are no peers, the last map is kept instead of being cleared.
                if (peerIds.isNotEmpty()) {
                    // The returned map replaces the previous one outright.
                    _presenceMap.value = presenceRepository.getPresence(peerIds)
                }
                // delay suspends the loop and checks for cancellation, so the loop ends when
                // viewModelScope is cancelled.
                delay(5_000L)
            }
        }
    }

    // ─── Actions ─────────────────────────────────────────────────────────────

    fun onSearchQueryChange(q: String) {
        update { it.copy(searchQuery = q) }
    }

    fun onNewChatEmailChange(v: String) {
        // Typing clears any earlier error so it does not linger under the new input.
        update { it.copy(newChatEmail = v, newChatError = null) }
    }

    fun showNewChatDialog() {
        // Each time the dialog opens, it starts with an empty email and no error.
        update { it.copy(showNewChatDialog = true, newChatEmail = "", newChatError = null) }
    }

    fun dismissNewChatDialog() {
        update { it.copy(showNewChatDialog = false) }
    }

    /**
     * Creates a direct chat with the email entered in the dialog.
     * On success the new chat ID is delivered via [onCreated].
     */
    fun createDirectChat(onCreated: (String) -> Unit) {
        val email = _uiState.value.newChatEmail.trim()
        if (email.isBlank()) {
            update { it.copy(newChatError = "Enter email") }
            return
        }
        // Set before launching so the UI can show progress while the request is pending.
        update { it.copy(isCreatingChat = true, newChatError = null) }
        viewModelScope.launch {
            chatRepository.createDirectChat(email)
                .onSuccess { chat ->
                    update { it.copy(showNewChatDialog = false, isCreatingChat = false) }
                    // Called after the dialog state is closed, with the created chat's id.
                    onCreated(chat.id)
                }
                .onFailure {
                    // Every failure is shown as "User not found", whatever its cause.
                    update { s -> s.copy(isCreatingChat = false, newChatError = "User not found") }
                }
        }
    }

    /**
     * Supprime un groupe.
     * Met à jour l'UI seulement si l'opération échoue.
     */
    fun deleteGroup(chatId: String) {
        viewModelScope.launch {
            // On success the UI state is left unchanged.
            chatRepository.deleteGroup(chatId).onFailure {
                update { it.copy(errorMessage = "Failed to delete group") }
            }
        }
    }

    /**
     * Quitte un groupe.
     * Met à jour l'UI seulement si l'opération échoue.
     */
    fun leaveGroup(chatId: String) {
        viewModelScope.launch {
            chatRepository.leaveGroup(chatId).onFailure {
                update { it.copy(errorMessage = "Failed to leave group") }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            update { it.copy(isLoading = true, errorMessage = null) }
            chatRepository.syncChats()
                .onFailure { e ->
                    // Erreur d'authentification : on rafraîchit la session
                    // puis on relance la synchronisation.
                    val isAuthError = e is IllegalStateException &&
                        e.message?.contains("authenticated") == true
                    if (isAuthError) {
                        val ok = authRepository.refreshSession()
                        if (ok) {
                            // Sync is retried once, and only after the session refresh reports
                            // success.
                            chatRepository.syncChats()
                                .onFailure {
                                    update { s -> s.copy(isLoading = false, errorMessage = "Sync error") }
                                }
                                .onSuccess {
                                    update { s -> s.copy(isLoading = false) }
                                }
                        } else {
                            update { s -> s.copy(isLoading = false, errorMessage = "Sync error") }
                        }
                    } else {
                        update { s -> s.copy(isLoading = false, errorMessage = "Sync error") }
                    }
                }
            // This runs after every branch, so isLoading always ends false. Any errorMessage set
            // on a failure path is left as it is.
            update { it.copy(isLoading = false) }
        }
    }

    private fun update(block: (ChatsListUiState) -> ChatsListUiState) {
        // The new state is built from the current value, so each copy keeps every field it does
        // not name.
        _uiState.value = block(_uiState.value)
    }
}
