/*
 * Immutable form state for the login screen, with empty defaults.
 */
package com.priveno.chat.ui.login

data class LoginUiState(
    val email: String    = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String?   = null
)
