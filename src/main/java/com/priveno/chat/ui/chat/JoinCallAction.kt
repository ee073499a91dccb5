/*
 * No-argument callback that calls joinCall on the view model.
 */
package com.priveno.chat.ui.chat

internal class JoinCallAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.joinCall() }
}
