/*
 * Runs a three-step password recovery flow: email, then code, then new password. The screen sees
 * one immutable state through uiState. sendCode creates a six-digit code and its expiry time,
 * keeps them in private fields and asks the repository to email the code. verifyCode checks the
 * entered code against those fields before moving to NEW_PASSWORD. setNewPassword changes the
 * password, then logs in, and calls the callback only if both succeed. Every state change goes
 * through update.
 */
package com.priveno.chat.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.security.SecureRandom
import java.util.Locale
import javax.inject.Inject
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ForgotPasswordViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    // Код хранится только в памяти ViewModel и сверяется локально
    private var sentCode = ""
    private var codeExpiresAt = 0L   // epoch ms

    fun onEmailChange(v: String) = update { copy(email = v.trim(), error = null) }
    /**
     * Non-digits are dropped and the input is capped at six characters, so "12a34567" becomes
     * "123456".
     */
    fun onCodeChange(v: String)  = update { copy(code = v.filter { it.isDigit() }.take(6), error = null) }
    fun onNewPasswordChange(v: String)      = update { copy(newPassword = v, error = null) }
    fun onConfirmPasswordChange(v: String)  = update { copy(confirmPassword = v, error = null) }

    // ── Шаг 1: отправить код ────────────────────────────────────────────

    fun sendCode() {
        val email = _uiState.value.email.lowercase().trim()
        // This only checks that '@' and '.' appear somewhere, so "a@b" is rejected and "a.b@c"
        // passes.
        if (!email.contains("@") || !email.contains(".")) {
            update { copy(error = "Enter a valid email") }
            return
        }
        update { copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // This range always gives exactly six digits, which matches the length check in
            // verifyCode.
            sentCode = (100_000..999_999).random(SecureRandom().asKotlinRandom()).toString()
            // The code expires ten minutes after it is made, which is 600000 ms.
            codeExpiresAt = System.currentTimeMillis() + 10 * 60 * 1000L
            val result = authRepository.sendPasswordResetEmail(email, sentCode)
            update {
                if (result.isSuccess) copy(step = RecoveryStep.CODE, isLoading = false)
                else copy(isLoading = false, error = "Could not send email. Check address and try again.")
            }
        }
    }

    fun resendCode() {
        // Сбрасываем только на шаг EMAIL — pre-fill email, убираем код
        update { copy(step = RecoveryStep.EMAIL, code = "") }
        // sendCode checks the email again and replaces sentCode and codeExpiresAt, so the earlier
        // code stops matching.
        sendCode()
    }

    // ── Шаг 2: проверить код ────────────────────────────────────────────

    fun verifyCode() {
        val entered = _uiState.value.code.trim()
        if (entered.length < 6) { update { copy(error = "Enter the 6-digit code") }; return }
        if (entered != sentCode) { update { copy(error = "Wrong code") }; return }
        // The match is checked before the expiry, so an expired wrong code reports "Wrong code".
        if (System.currentTimeMillis() > codeExpiresAt) {
            update { copy(step = RecoveryStep.EMAIL, error = "Code expired — request a new one") }
            return
        }
        update { copy(step = RecoveryStep.NEW_PASSWORD, error = null) }
    }

    // ── Шаг 3: задать новый пароль ──────────────────────────────────────

    fun setNewPassword(onSuccess: () -> Unit) {
        val email   = _uiState.value.email.lowercase().trim()
        val pw      = _uiState.value.newPassword
        val confirm = _uiState.value.confirmPassword
        when {
            pw.length < 6        -> { update { copy(error = "Password must be at least 6 characters") }; return }
            pw != confirm        -> { update { copy(error = "Passwords don't match") }; return }
        }
        update { copy(isLoading = true, error = null) }
        viewModelScope.launch {
            val result = authRepository.changePassword(email, pw)
            if (result.isSuccess) {
                // Автоматически логинимся после смены пароля
                val loginResult = authRepository.login(email, pw)
                if (loginResult.isSuccess) {
                    // isLoading is left true here, so the caller is expected to leave the screen.
                    onSuccess()
                } else {
                    update { copy(isLoading = false, error = "Password changed — please sign in") }
                }
            } else {
                update { copy(isLoading = false, error = "Failed to change password") }
            }
        }
    }

    /**
     * Runs block on the current state as its receiver and publishes the returned copy.
     */
    private fun update(block: ForgotPasswordUiState.() -> ForgotPasswordUiState) {
        _uiState.value = _uiState.value.block()
    }
}
