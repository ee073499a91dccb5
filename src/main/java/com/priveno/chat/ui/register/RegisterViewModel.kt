/*
 * Keeps the registration form state in a StateFlow, checks it locally, then asks AuthRepository to
 * create the account. Each field handler replaces one field and clears any shown error. register
 * checks the current snapshot in a fixed order and stops at the first failure with an error
 * message. If every check passes, it sets isLoading and calls the repository in viewModelScope. On
 * failure it clears isLoading and shows a message. All state writes go through update.
 */
package com.priveno.chat.ui.register

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.util.Logger
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class RegisterViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    fun onDisplayNameChange(v: String) {
        update { copy(displayName = v, error = null) }
    }

    fun onEmailChange(v: String) {
        // The email is trimmed and lowercased on every keystroke, so the field shows the
        // normalized text.
        update { copy(email = v.trim().lowercase(), error = null) }
    }

    fun onPasswordChange(v: String) {
        update { copy(password = v, error = null) }
    }

    fun onConfirmPasswordChange(v: String) {
        update { copy(confirmPassword = v, error = null) }
    }

    fun register(onSuccess: () -> Unit) {
        val state = _uiState.value
        val email = state.email.trim().lowercase()

        if (state.displayName.isBlank() || email.isBlank() || state.password.isBlank()) {
            update { copy(error = "Please fill in all fields") }
            return
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            update { copy(error = "Enter a valid email address") }
            return
        }

        // Mismatch is checked before length, so "abc" against "abd" reports the mismatch, not the
        // short password.
        if (state.password != state.confirmPassword) {
            update { copy(error = "Passwords don't match") }
            return
        }

        // Length counts UTF-16 chars: "abc12" (5) fails and "abc123" (6) passes.
        if (state.password.length < 6) {
            update { copy(error = "Password must be at least 6 characters") }
            return
        }

        update { copy(isLoading = true, error = null) }

        viewModelScope.launch {
            Logger.d("Register", "Attempting registration for $email")
            // Sends the snapshot read at the start, so edits made during the call are not sent.
            val result = authRepository.register(state.displayName.trim(), email, state.password)
            result.onSuccess {
                // isLoading is left true on success.
                onSuccess()
            }.onFailure { error ->
                Logger.e("Register", "Registration failed", error)
                update {
                    copy(
                        isLoading = false,
                        error = if (error is IOException) {
                            "No server connection"
                        } else {
                            error.message ?: "Registration failed"
                        }
                    )
                }
            }
        }
    }

    /**
     * Runs the block with the current state as receiver and publishes the copy it returns.
     */
    private fun update(block: RegisterUiState.() -> RegisterUiState) {
        _uiState.value = _uiState.value.block()
    }
}
