/*
 * Reads the current sync status and connection mode from their states and passes both values to
 * SncTitleIndicator for display.
 */
package com.priveno.chat.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.priveno.chat.data.snc.ConnMode
import com.priveno.chat.data.snc.SncStatus

@Composable
internal fun SncTitleContent(
    sncStatus: State<SncStatus>,
    connMode: State<ConnMode>,
) {
    SncTitleIndicator(sncStatus.value, connMode.value)
}
