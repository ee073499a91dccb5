/*
 * Bundles the room, mode, identity, group and chat name needed to launch one call.
 */
package com.priveno.chat.ui.chat

data class CallLaunchData(
    val roomId: String,
    val mode: String,
    val identity: String,
    val groupId: String,
    val chatName: String,
    val isOutgoing: Boolean = false,  // true for outgoing calls
    val callId: String = "",
)
