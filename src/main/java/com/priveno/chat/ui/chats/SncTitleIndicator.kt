/*
 * Shows the chats title with a small proxy-status line under it. With NORMAL status that line
 * appears only in PROXY mode, and ERROR is drawn in the theme's error color.
 */
package com.priveno.chat.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.priveno.chat.R
import com.priveno.chat.data.snc.ConnMode
import com.priveno.chat.data.snc.SncStatus

/**
 * The chats-list title, with the proxy (SNC) status and connection mode under it.
 */
@Composable
fun SncTitleIndicator(status: SncStatus, mode: ConnMode) {
    Column {
        Text(stringResource(R.string.label_chats))
        val text = when (status) {
            // NORMAL with any mode other than PROXY gives null, which leaves the title with no
            // second line.
            SncStatus.NORMAL -> if (mode == ConnMode.PROXY) "Proxy" else null
            SncStatus.CONNECTING -> "Proxy: connecting…"
            SncStatus.CONNECTED -> "Proxy: connected"
            SncStatus.LOGIN_REQUIRED -> "Proxy: VK login required"
            SncStatus.ERROR -> "Proxy: error"
        }
        if (text != null) {
            Text(
                text = text,
                style = MaterialTheme.typography.labelSmall,
                color = if (status == SncStatus.ERROR) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
