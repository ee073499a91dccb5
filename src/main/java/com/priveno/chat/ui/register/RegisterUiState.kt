/*
 * Immutable snapshot of the registration form, its loading flag and error message.
 */
package com.priveno.chat.ui.register

data class RegisterUiState(
    val displayName: String = "",
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val isLoading: Boolean = false,
    val error: String? = null
)
