/*
 * Keeps the login form in a StateFlow and runs sign-in. Field edits flow through the change
 * handlers. enter validates the fields, sets loading and launches the repository login on
 * viewModelScope. Every state change goes through update, and the outcome arrives either as the
 * success callback or as an error message in state.
 */
package com.priveno.chat.ui.login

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
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onEmailChange(v: String) {
        // Any edit clears the previous validation or login message.
        update { copy(email = v.trim(), error = null) }
    }

    fun onPasswordChange(v: String) {
        update { copy(password = v, error = null) }
    }

    fun enter(onSuccess: () -> Unit) {
        val email = _uiState.value.email.trim().lowercase()
        val pass = _uiState.value.password

        if (email.isBlank()) {
            update { copy(error = "Enter email") }
            return
        }
        if (pass.isBlank()) {
            update { copy(error = "Enter password") }
            return
        }

        update { copy(isLoading = true, error = null) }

        viewModelScope.launch {
            Logger.d("Login", "Attempting login for $email")
            authRepository.login(email, pass)
                .onSuccess {
                    Logger.d("Login", "Login OK")
                    onSuccess()
                }
                .onFailure { e ->
                    Logger.e("Login", "Login failed", e)
                    // Only an IOException gives the connection message; every other failure is
                    // reported as bad credentials.
                    val msg = when {
                        e is IOException -> "No server connection"
                        else -> "Wrong email or password"
                    }
                    update { copy(isLoading = false, error = msg) }
                }
        }
    }

    /**
     * Applies a copy-style transform to the current state and publishes the result as the new
     * value.
     */
    private fun update(block: LoginUiState.() -> LoginUiState) {
        _uiState.value = block(_uiState.value)
    }
}
