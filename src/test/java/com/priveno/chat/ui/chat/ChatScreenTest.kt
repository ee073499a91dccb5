package com.priveno.chat.ui.chat

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.MainActivity
import com.priveno.chat.StandIns
import com.priveno.chat.data.repository.ChatRepository
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 9-11, 15-16 from the chat screen: a DM opened from a notification's chat id, a message
 * sent to the server, the reply banner, the members sheet and the leave dialog.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun server() { StandIns.server }

    /** One command to the stand-in server, as the app sends it. */
    private fun send(cmd: JSONObject): JSONObject =
        (URL("${StandIns.server.baseUrl}/reforce.example/api").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write(cmd.toString().toByteArray()) }
            JSONObject(inputStream.readBytes().decodeToString())
        }

    // The chats list shows spinners that animate forever, so until the chat screen is up the
    // clock is advanced by hand and Compose is never asked to wait for them to settle.
    private fun waitFor(m: SemanticsMatcher, ms: Long = 30_000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            compose.mainClock.advanceTimeBy(50)
            if (compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()) {
                compose.mainClock.advanceTimeBy(1_000) // lets screen transitions finish
                return
            }
            Thread.sleep(20)
        }
        throw AssertionError("not found: ${m.description}\n" + compose.onAllNodes(isRoot()).printToString())
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test fun chatScreenSendsRepliesAndShowsItsSheet() {
        val bob = "bob${System.nanoTime()}@x.test"
        val alice = "alice${System.nanoTime()}@x.test"
        val dm = ChatRepository.directChatId(alice, bob)
        // Bob signs up and opens the DM with Alice on the server; Alice's sync brings it in.
        val session = send(JSONObject().put(".command", "addUser").put("path", "users").put("user", bob)
            .put("password", "pw123456")).getString("session")
        send(JSONObject().put(".command", "createGroup").put("group_id", dm).put("name", alice)
            .put("description", "").put("creator", bob).put("session", session))
        for ((user, role) in listOf(bob to "admins", alice to "members")) {
            send(JSONObject().put(".command", "addGroupMember").put("group_id", dm).put("user", user)
                .put("role", role).put("requester", bob).put("session", session))
        }

        compose.mainClock.autoAdvance = false
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("open_chat_id", dm)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor(hasText("Create an account"))
        compose.onNodeWithText("Create an account").performClick()
        waitFor(hasText("Confirm password"))
        field("Display name").performTextInput("Alice")
        field("E-mail").performTextInput(alice)
        field("Password").performTextInput("pw123456")
        field("Confirm password").performTextInput("pw123456")
        compose.onNodeWithText("Register").performClick()
        // Signed in, the pending chat id opens the chat screen.
        waitFor(hasText("Message"))

        field("Message").performTextInput("hi bob")
        compose.onNodeWithContentDescription("Send").performClick()
        val bubble = hasText("hi bob") and !hasSetTextAction()
        waitFor(bubble)
        val end = System.currentTimeMillis() + 30_000
        var stored = 0
        while (stored == 0 && System.currentTimeMillis() < end) {
            stored = send(JSONObject().put(".command", "getAllVariables").put("path", "msgs_$dm").put("session", session))
                .optJSONObject(".value")?.length() ?: 0
            if (stored == 0) { compose.mainClock.advanceTimeBy(50); Thread.sleep(100) }
        }
        assertTrue("the message reached the server", stored == 1)

        compose.onNode(bubble).performTouchInput { longClick() }
        compose.onNodeWithText("Reply").performClick()
        waitFor(hasText("Reply to $alice"))
        compose.onNodeWithContentDescription("Cancel").performClick()

        compose.onNodeWithContentDescription("Menu conversation").performClick()
        waitFor(hasText("Members"))
        compose.onNodeWithText("Share link").assertExists()
        // No endless spinner here: from now on Compose's own clock runs, which dialogs need.
        compose.mainClock.autoAdvance = true
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(bob)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Leave").performClick()
        compose.onNodeWithText("Leave chat?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Leave chat?").assertDoesNotExist()
        // The rename dialog is not opened here: under Robolectric, Compose never goes idle while a
        // dialog holds a value-based text field.
    }
}
