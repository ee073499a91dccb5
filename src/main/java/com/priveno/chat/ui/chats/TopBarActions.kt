/*
 * Draws the chat list's top-bar actions: a new-chat button, a settings button and an overflow menu
 * whose open flag lives in the caller-owned showOverflowMenu state. The menu shows an
 * install-update entry only while updateReady is true. It also has a share-logs entry that writes
 * the logger's text to a cache file on the IO dispatcher, wraps the file in a FileProvider content
 * URI and opens a share chooser. Each menu action closes the menu before it does its work.
 */
package com.priveno.chat.ui.chats

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.core.content.FileProvider
import com.priveno.chat.util.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun RowScope.TopBarActions(
    viewModel: ChatsListViewModel,
    onSettingsClick: () -> Unit,
    showOverflowMenu: MutableState<Boolean>,
    onInstallUpdate: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    updateReady: State<Boolean>,
) {
    // This only asks the view model to show its new-chat dialog; the dialog itself is drawn
    // elsewhere.
    IconButton(onClick = { viewModel.showNewChatDialog() }) {
        Icon(Icons.Filled.Add, contentDescription = "New chat")
    }
    IconButton(onClick = onSettingsClick) {
        Icon(Icons.Filled.Settings, contentDescription = "Settings")
    }
    // The Box anchors the DropdownMenu to the overflow button, so the menu opens from that
    // button's position.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { showOverflowMenu.value = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More")
        }
        DropdownMenu(
            expanded = showOverflowMenu.value,
            onDismissRequest = { showOverflowMenu.value = false },
        ) {
            // Reading updateReady.value here makes the menu recompose, so the install entry
            // appears or disappears as the flag changes.
            if (updateReady.value) {
                DropdownMenuItem(
                    text = { Text("Install update") },
                    onClick = { showOverflowMenu.value = false; onInstallUpdate() },
                )
            }
            DropdownMenuItem(
                text = { Text("Share logs") },
                onClick = {
                    showOverflowMenu.value = false
                    // Dump the log buffer to a cache file and hand it to a share chooser
                    scope.launch {
                        val text = Logger.getAll()
                        val file = withContext(Dispatchers.IO) {
                            // The file name is fixed, so each share overwrites the previous dump
                            // instead of adding new files to the cache.
                            File(context.cacheDir, "app_logs.txt").also { it.writeText(text) }
                        }
                        // The authority must match a FileProvider registered for this package, and
                        // the file must lie under a path that provider exposes, or getUriForFile
                        // throws.
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file,
                        )
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, "App logs")
                            // This grants the receiving app temporary read access to the content
                            // URI; without it, the chosen target cannot open the file.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(intent, "Share logs"))
                    }
                },
            )
        }
    }
}
