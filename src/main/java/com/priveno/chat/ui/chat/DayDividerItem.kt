/*
 * Draws a date divider for one day's group of messages.
 */
package com.priveno.chat.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.priveno.chat.data.db.entity.MessageEntity

internal class DayDividerItem(private val dayMessages: List<MessageEntity>) {
    /**
     * Takes the date from the first message, so an empty list would throw.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) { DateDivider(dayMessages.first().createdAt) }
}
