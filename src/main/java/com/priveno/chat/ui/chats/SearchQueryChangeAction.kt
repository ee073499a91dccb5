/*
 * Passes each search query string unchanged to the view model's onSearchQueryChange.
 */
package com.priveno.chat.ui.chats

@Suppress("FunctionName")
internal class SearchQueryChangeAction(private val viewModel: ChatsListViewModel) :
    Function1<String, Unit> {
    override fun invoke(query: String) = viewModel.onSearchQueryChange(query)
}
