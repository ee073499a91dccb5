package com.priveno.chat.ui.chats

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Suppress("FunctionName")
internal class SearchClearButton(
    private val viewModel: ChatsListViewModel,
    private val stateDelegate: State<ChatsListUiState>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Shown only while a query is entered; it disappears once the query is empty.
        if (stateDelegate.value.searchQuery.isNotEmpty()) {
            // Clearing sends an empty query, and the lambda is rebuilt only for a different
            // viewModel.
            val clearSearch = remember(viewModel) { { viewModel.onSearchQueryChange("") } }
            IconButton(
                onClick = clearSearch,
                content = `ComposableSingletons$ChatsListScreenKt`.`lambda-13`,
            )
        }
    }
}
