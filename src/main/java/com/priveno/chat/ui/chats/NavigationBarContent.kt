package com.priveno.chat.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

@Suppress("FunctionName")
internal class NavigationBarContent(
    private val onProfileClick: () -> Unit,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p1: RowScope,
        p2: Composer,
        p3: Int,
    ) {
        // Chats is the current screen, so its click does nothing; remember keeps one lambda across
        // recompositions.
        val onChatsClick = remember { {} }
        p1.NavigationBarItem(
            selected = true,
            onClick = onChatsClick,
            icon = `ComposableSingletons$ChatsListScreenKt`.`lambda-7`,
            label = `ComposableSingletons$ChatsListScreenKt`.`lambda-8`,
        )
        // Only the Chats item is ever selected; this one hands off to onProfileClick.
        p1.NavigationBarItem(
            selected = false,
            onClick = onProfileClick,
            icon = `ComposableSingletons$ChatsListScreenKt`.`lambda-9`,
            label = `ComposableSingletons$ChatsListScreenKt`.`lambda-10`,
        )
    }
}
