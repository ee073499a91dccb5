/*
 * Renders one message row of a lazy chat list by index. It looks up the message, works out whether
 * the current user sent it, finds its upload progress, and passes all of this to MessageBubble
 * along with callbacks bound to that message. Because the State holders are read inside the
 * composable, the row recomposes when the user id, uploads or read timestamps change.
 */
package com.priveno.chat.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.priveno.chat.data.db.entity.MessageEntity
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.data.upload.UploadEntry

internal class MessageItemContent(
    private val items: List<Any?>,
    private val isGroup: Boolean,
    private val viewModel: ChatViewModel,
    private val onAttachmentClick: (AttachType, String) -> Unit,
    private val onOpenChat: (String) -> Unit,
    private val avatarRepo: AvatarRepository,
    private val currentUserId: State<String?>,
    private val uploads: State<Map<String, UploadEntry>>,
    private val peerReadTimestamps: State<Map<String, Long>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every index routed here must hold a MessageEntity; any other item type would fail the
        // cast.
        val message = items[index] as MessageEntity
        val mine = message.senderUserId == currentUserId.value
        // Uploads are keyed by client message id; with no entry, progress is null.
        val upload = uploads.value[message.clientMessageId]
        // Sender labels show only in group chats and only on other people's messages. The
        // per-message callbacks are remembered against the view model and the message. The sender
        // opener is remembered against the view model and onOpenChat, since it does not depend on
        // the message.
        MessageBubble(
            message = message,
            mine = mine,
            showSenderLabel = isGroup && !mine,
            uploadProgress = upload?.progress,
            currentUserId = currentUserId.value,
            peerReadTimestamps = peerReadTimestamps.value,
            onRetry = remember(viewModel, message) { RetryMessageAction(viewModel, message) },
            onAttachmentClick = onAttachmentClick,
            onSenderClick = remember(viewModel, onOpenChat) { DirectChatOpener(viewModel, onOpenChat) },
            onReply = remember(viewModel, message) { ReplyAction(viewModel, message) },
            onEdit = remember(viewModel, message) { EditAction(viewModel, message) },
            onDelete = remember(viewModel, message) { DeleteMessageAction(viewModel, message) },
            onReact = remember(viewModel, message) { ToggleReactionAction(viewModel, message) },
            avatarRepo = avatarRepo,
        )
    }
}
