/*
 * No-argument callback that calls endCall on the view model.
 */
package com.priveno.chat.ui.chat

internal class EndCallAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() { viewModel.endCall() }
}
