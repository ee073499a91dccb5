package com.priveno.chat.ui.chats

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class SearchQueryChangeAction(viewModel: ChatsListViewModel) :
    Function1<String, Unit>,
    FunctionReferenceImpl(
        1,
        viewModel,
        ChatsListViewModel::class.java,
        "onSearchQueryChange",
        "onSearchQueryChange(Ljava/lang/String;)V",
        0,
    ) {
    /**
     * Passes each new query string unchanged to the bound view model.
     */
    override fun invoke(p1: String) = (receiver as ChatsListViewModel).onSearchQueryChange(p1)
}
