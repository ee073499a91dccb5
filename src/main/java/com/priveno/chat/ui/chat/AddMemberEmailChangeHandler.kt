/*
 * Forwards each edited add-member email straight to the view model, unchanged.
 */
package com.priveno.chat.ui.chat

internal class AddMemberEmailChangeHandler(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(email: String) { viewModel.onAddMemberEmailChange(email) }
}
