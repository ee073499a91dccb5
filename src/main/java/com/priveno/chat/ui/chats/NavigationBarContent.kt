/*
 * Draws two bottom navigation items into the caller's RowScope. Chats is always marked selected,
 * and profile is never selected and forwards its clicks to the injected callback. Labels come from
 * string resources, and icons have no content description.
 */
package com.priveno.chat.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.priveno.chat.R

@Suppress("FunctionName")
internal class NavigationBarContent(
    private val onProfileClick: () -> Unit,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Chats is the selected item, so its click does nothing; remember keeps one empty lambda
        // across recompositions.
        val onChatsClick = remember { {} }
        rowScope.NavigationBarItem(
            selected = true,
            onClick = onChatsClick,
            icon = { Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null) },
            label = { Text(stringResource(R.string.label_chats)) },
        )
        // This item stays unselected here; what a tap does depends entirely on onProfileClick.
        rowScope.NavigationBarItem(
            selected = false,
            onClick = onProfileClick,
            icon = { Icon(Icons.Filled.Person, contentDescription = null) },
            label = { Text(stringResource(R.string.label_profile)) },
        )
    }
}
