package com.priveno.chat.ui.chats

/**
 * Screen state for the chats list; the chats themselves come from ChatsListViewModel.chats.
 */
data class ChatsListUiState(
    val searchQuery: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val showNewChatDialog: Boolean = false,
    val newChatEmail: String = "",
    val newChatError: String? = null,
    val isCreatingChat: Boolean = false
)
