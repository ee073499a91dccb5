/*
 * Runs password recovery on a single screen whose content is chosen by state.step: first the email
 * field, then the code field, then two new-password fields. One button sends the current step's
 * action to ForgotPasswordViewModel. The screen only renders the step the view model reports, so
 * moving to the next step happens there. While isLoading is true, the main and resend buttons are
 * disabled and the main button shows a spinner. setNewPassword receives onDone, which the nav
 * graph wires to the session refresh.
 */
package com.priveno.chat.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.priveno.chat.R

/**
 * Password recovery: e-mail → 6-digit code sent by e-mail → new password (then signed in).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(
    onDone: () -> Unit,
    onBack: () -> Unit,
    viewModel: ForgotPasswordViewModel = hiltViewModel(),
) {
    // Delegated read: every uiState change recomposes the screen, so the fields, button label and
    // button action always belong to the same step.
    val state by viewModel.uiState.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Reset password") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (state.step) {
                RecoveryStep.EMAIL -> {
                    OutlinedTextField(
                        value = state.email,
                        onValueChange = viewModel::onEmailChange,
                        label = { Text(stringResource(R.string.hint_email)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                RecoveryStep.CODE -> {
                    // Reads the same state.email that the first step edited.
                    Text("Enter the 6-digit code sent to ${state.email}")
                    OutlinedTextField(
                        value = state.code,
                        onValueChange = viewModel::onCodeChange,
                        label = { Text("Code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Both password fields are masked. Whether they match is not checked here; both
                // values just go to the view model.
                RecoveryStep.NEW_PASSWORD -> {
                    OutlinedTextField(
                        value = state.newPassword,
                        onValueChange = viewModel::onNewPasswordChange,
                        label = { Text("New password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.confirmPassword,
                        onValueChange = viewModel::onConfirmPasswordChange,
                        label = { Text("Confirm password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // One error line serves every step and shows whatever the view model last set.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    when (state.step) {
                        RecoveryStep.EMAIL -> viewModel.sendCode()
                        RecoveryStep.CODE -> viewModel.verifyCode()
                        // Only this last step takes the callback, because sendCode and verifyCode
                        // get none, so leaving the screen is tied to setting the password.
                        RecoveryStep.NEW_PASSWORD -> viewModel.setNewPassword(onDone)
                    }
                },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner takes the label's place while a request runs.
                if (state.isLoading) {
                    CircularProgressIndicator(Modifier.size(20.dp))
                } else {
                    Text(
                        when (state.step) {
                            RecoveryStep.EMAIL -> "Send code"
                            RecoveryStep.CODE -> "Verify"
                            RecoveryStep.NEW_PASSWORD -> "Set password"
                        }
                    )
                }
            }
            // Resend is offered only on the CODE step and is disabled together with the main
            // button during a request.
            if (state.step == RecoveryStep.CODE) {
                TextButton(onClick = viewModel::resendCode, enabled = !state.isLoading) { Text("Resend code") }
            }
        }
    }
}
