/*
 * Refresh action object that delegates straight to the view model's refresh method.
 */
package com.priveno.chat.ui.chats

@Suppress("FunctionName")
internal class RefreshAction(private val viewModel: ChatsListViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.refresh()
}
