/*
 * Edits the signed-in user's profile. A full-screen spinner stands in while the profile loads,
 * then a scrolling form shows the avatar, the read-only email and the editable name, phone and
 * country fields. Edits, saving, avatar upload and logout all go through ProfileViewModel. An
 * image chosen with the system content picker goes to uploadAvatar. Logout gets onLoggedOut, which
 * the nav graph maps to the session-expired callback.
 */
package com.priveno.chat.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.priveno.chat.R
import com.priveno.chat.ui.chats.AvatarImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadAvatar(uri)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.label_profile)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        if (state.isLoading) {
            // While loading, the form is not composed at all; only this centered spinner is.
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Box centers the upload spinner on top of the 96 dp avatar while
            // isUploadingAvatar is true.
            Box(contentAlignment = Alignment.Center) {
                // A new refresh key after an upload makes the image load again.
                key(state.avatarRefreshKey) {
                    // The email serves as the avatar's peer id and as the name fallback, so a
                    // blank first name passes the email as the name too.
                    AvatarImage(
                        peerId = state.email,
                        name = state.firstName.ifBlank { state.email },
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .clickable(enabled = !state.isUploadingAvatar) { pickImage.launch("image/*") },
                        repo = viewModel.avatarRepository,
                    )
                }
                if (state.isUploadingAvatar) CircularProgressIndicator()
            }
            // Disabled during an upload, like the avatar tap, so a second pick cannot start while
            // the first is still running.
            TextButton(onClick = { pickImage.launch("image/*") }, enabled = !state.isUploadingAvatar) {
                Text("Change photo")
            }
            // The email is plain text with no field, so this screen cannot change it.
            Text(state.email, style = MaterialTheme.typography.bodyLarge)
            OutlinedTextField(
                value = state.firstName,
                onValueChange = viewModel::onFirstNameChange,
                label = { Text("First name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.lastName,
                onValueChange = viewModel::onLastNameChange,
                label = { Text("Last name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.phone,
                onValueChange = viewModel::onPhoneChange,
                label = { Text("Phone") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.country,
                onValueChange = viewModel::onCountryChange,
                label = { Text("Country") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The view model's saved flag shows a confirmation line above the button.
            if (state.saved) Text("Saved", color = MaterialTheme.colorScheme.primary)
            // save gets an empty callback, so the screen stays where it is after saving. Progress
            // shows through isSaving, which disables the button and swaps in a spinner.
            Button(
                onClick = { viewModel.save {} },
                enabled = !state.isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (state.isSaving) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Save")
            }
            // Logout has no enabled gate, so it can be tapped during a save or an upload.
            // onLoggedOut goes to the view model, which decides when to call it.
            OutlinedButton(
                onClick = { viewModel.logout(onLoggedOut) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.action_logout), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
