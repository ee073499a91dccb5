package com.priveno.chat.ui.chats

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
internal class RefreshAction(viewModel: ChatsListViewModel) : Function0<Unit>, FunctionReferenceImpl(0, viewModel, ChatsListViewModel::class.java, "refresh", "refresh()V", 0) {
    /**
     * Calls refresh on the view model given at construction.
     */
    override fun invoke() = (receiver as ChatsListViewModel).refresh()
}
