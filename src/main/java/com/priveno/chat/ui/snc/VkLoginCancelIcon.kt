/*
 * Draws a close icon with a spoken label for cancelling VK login.
 */
package com.priveno.chat.ui.snc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun VkLoginCancelIcon() {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Cancel VK login")
}
