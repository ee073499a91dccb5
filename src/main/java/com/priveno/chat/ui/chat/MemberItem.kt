/*
 * Holds one member's email, role and an online flag defaulting to false.
 */
package com.priveno.chat.ui.chat

data class MemberItem(
    val email: String,
    val role: String,
    val isOnline: Boolean = false,
)
