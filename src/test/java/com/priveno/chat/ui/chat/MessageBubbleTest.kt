/*
 * Renders a DateDivider and one MessageBubble in a Robolectric-built ComponentActivity, clicks and
 * long-presses the bubble's parts, and checks that each callback fired in that order with the
 * expected arguments. A second test shows AttachmentPreviewScreen for a file URL and presses Open.
 * JUnit makes a new test instance per test, so each test gets its own lazily built activity.
 */
package com.priveno.chat.ui.chat

import com.priveno.chat.util.Hosts
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.SavedStateHandle
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.db.entity.MessageEntity
import com.priveno.chat.data.model.MessageStatus
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.ui.attachment.AttachmentPreviewScreen
import com.priveno.chat.ui.attachment.AttachmentPreviewViewModel
import java.io.File
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** MessageBubble, DateDivider and the attachment preview's file card. */
@RunWith(RobolectricTestRunner::class)
class MessageBubbleTest {
    /**
     * This rule launches nothing itself; it only finds nodes in whatever activity.setContent
     * shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * setup() takes the activity through create, start and resume, so content set on it is
     * composed and can be found.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    /**
     * The temp file is deleted right after it is made, so the DataStore gets a unique path with
     * nothing stored in it yet.
     */
    private fun avatarRepo() = AvatarRepository(
        activity,
        ReForceClient(
            PreferenceDataStoreFactory.create { File.createTempFile("ds", ".preferences_pb").also { it.delete() } },
            OkHttpClient(),
        ),
    )

    @Test fun bubbleShowsItsPartsAndCallsBack() {
        val calls = mutableListOf<String>()
        // The message is FAILED, edited, a reply, has one file attachment and a 👍 from two users,
        // so each of those parts is drawn.
        val msg = MessageEntity(
            id = "m1", clientMessageId = "c1", chatId = "chat", senderUserId = "me@x", text = "hello",
            status = MessageStatus.FAILED, createdAt = System.currentTimeMillis(), serverReceivedAt = null,
            editedAt = 1L, deletedAt = null,
            attachmentsJson = """[{"type":"file","url":"/chats/x/doc.pdf","name":"doc.pdf"}]""",
            reactionsJson = """{"👍":["me@x","bob@x"]}""", replyToFrom = "bob@x", replyToText = "quoted",
        )
        val repo = avatarRepo()
        activity.setContent {
            Column {
                DateDivider(System.currentTimeMillis())
                MessageBubble(
                    message = msg, mine = true, showSenderLabel = true, uploadProgress = 0.5f, currentUserId = "me@x",
                    peerReadTimestamps = mapOf("bob@x" to Long.MAX_VALUE),
                    onRetry = { calls += "retry" }, onAttachmentClick = { t, u -> calls += "att $t $u" },
                    onSenderClick = { calls += "sender $it" }, onReply = { calls += "reply" }, onEdit = { calls += "edit" },
                    onDelete = { calls += "delete" }, onReact = { calls += "react $it" }, avatarRepo = repo,
                )
            }
        }
        compose.onNodeWithText("Today").assertExists()
        compose.onNodeWithText("quoted").assertExists()
        // The trailing space is part of the expected text.
        compose.onNodeWithText("edited ").assertExists()
        compose.onNodeWithContentDescription("Failed").assertExists()
        // The chip shows the emoji with its count of two reactors.
        compose.onNodeWithText("👍 2").performClick()
        compose.onNodeWithText("doc.pdf").performClick()
        compose.onNodeWithText("Not sent. Retry").performClick()
        compose.onNodeWithText("me@x").performClick()
        // Edit, ❤️ and Delete are only looked for after a long press, and each press is used up by
        // one choice, so the press is repeated before each.
        compose.onNodeWithText("hello").performTouchInput { longClick() }
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("hello").performTouchInput { longClick() }
        compose.onNodeWithText("❤️").performClick()
        compose.onNodeWithText("hello").performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        // The attachment's relative path is expected to reach onAttachmentClick as Hosts.url of
        // the full address, with type FILE.
        assertEquals(
            listOf(
                "react 👍", "att FILE ${Hosts.url("https://cdn.example/chats/x/doc.pdf")}", "retry", "sender me@x", "edit",
                "react ❤️", "delete",
            ),
            calls,
        )
    }

    /**
     * Nothing is asserted after Open, so the test passes as long as the card shows its type and
     * the click does not throw.
     */
    @Test fun previewShowsAFileCard() {
        val vm = AttachmentPreviewViewModel(SavedStateHandle(mapOf("url" to "https://cdn.example/chats/x/doc.pdf", "type" to "file")))
        activity.setContent { AttachmentPreviewScreen(onBack = {}, viewModel = vm) }
        compose.onNodeWithText("file").assertExists()
        compose.onNodeWithText("Open").performClick()
    }
}
