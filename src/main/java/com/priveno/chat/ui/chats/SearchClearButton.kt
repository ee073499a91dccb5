/*
 * Shows a clear button only while the search query in the observed UI state is non-empty. Tapping
 * it sets the query to an empty string through the view model.
 */
package com.priveno.chat.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Suppress("FunctionName")
internal class SearchClearButton(
    private val viewModel: ChatsListViewModel,
    private val stateDelegate: State<ChatsListUiState>,
) {
    @Composable
    operator fun invoke() {
        if (stateDelegate.value.searchQuery.isNotEmpty()) {
            // Remembered per view model, so the click lambda stays stable while the button is
            // shown.
            val clearSearch = remember(viewModel) { { viewModel.onSearchQueryChange("") } }
            IconButton(
                onClick = clearSearch,
                content = { Icon(Icons.Default.Close, "Clear search") },
            )
        }
    }
}
