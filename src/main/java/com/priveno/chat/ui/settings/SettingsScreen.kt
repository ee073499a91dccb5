/*
 * Settings page that reads two flows from SettingsViewModel, the notification-sound setting and
 * whether an update is ready, and redraws whenever either changes. The sound switch writes
 * straight back through the view model. Back and Install are handed to the caller through onBack
 * and onInstallUpdate, so navigation and installing stay outside this screen.
 */
package com.priveno.chat.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.priveno.chat.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onInstallUpdate: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // The no-argument collectAsState starts from each StateFlow's current value, so the first
    // frame already shows the stored setting.
    val notifSoundEnabled by viewModel.notifSoundEnabled.collectAsState()
    val updateReady by viewModel.updateReady.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.label_settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // The switch passes its new checked state to setNotifSoundEnabled; the shown state
            // only changes once notifSoundEnabled emits that value back.
            ListItem(
                headlineContent = { Text("Notification sound") },
                trailingContent = {
                    Switch(checked = notifSoundEnabled, onCheckedChange = viewModel::setNotifSoundEnabled)
                },
            )
            // The install row exists only while updateReady is true and leaves the layout on the
            // next emission of false.
            if (updateReady) {
                ListItem(
                    headlineContent = { Text("An update is ready") },
                    trailingContent = { TextButton(onClick = onInstallUpdate) { Text("Install update") } },
                )
            }
        }
    }
}
