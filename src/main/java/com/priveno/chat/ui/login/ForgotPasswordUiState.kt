package com.priveno.chat.ui.login

/**
 * Screen state for password recovery; step moves EMAIL → CODE → NEW_PASSWORD.
 */
data class ForgotPasswordUiState(
    val email: String = "",
    val code: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val step: RecoveryStep = RecoveryStep.EMAIL,
    val isLoading: Boolean = false,
    val error: String? = null
)
