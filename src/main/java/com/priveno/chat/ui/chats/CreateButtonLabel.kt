package com.priveno.chat.ui.chats

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Label content for the "Create" button — shows a spinner while loading.
 */
@Composable
internal fun CreateButtonLabel(isLoading: Boolean) {
    if (isLoading) {
        // Exactly one child is emitted in either state, so the button shows the spinner instead of
        // the text, never both.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
        )
    } else {
        Text("Create")
    }
}
