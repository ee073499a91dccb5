package com.priveno.chat.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.priveno.chat.data.db.entity.ChatEntity

/**
 * Label for the delete/leave text button — "Delete" for admins, "Leave" for members.
 */
@Composable
internal fun LeaveOrDeleteLabel(chat: ChatEntity) {
    // Admin status alone picks the wording. Both labels use the error colour to flag a destructive
    // action.
    val isAdmin = chat.isAdmin
    Text(
        text = if (isAdmin) "Delete" else "Leave",
        color = MaterialTheme.colorScheme.error,
    )
}
