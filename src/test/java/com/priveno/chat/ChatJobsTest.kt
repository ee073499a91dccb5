/*
 * Drives the chat screen end to end under Robolectric with Compose test rules. Before each test,
 * two accounts are signed up and the peer creates a direct chat with its encryption set up for
 * both members. One account uses MainActivity through the UI. The other acts only through its own
 * repositories and authenticated client, to send messages, force syncs, mark reads and edit server
 * records directly. Assertions check both what the screen shows, by text and content description,
 * and what the peer sees after a forced sync. Teardown restores the hosts property that some tests
 * point at a dead port, and closes the activity if one was started.
 */
package com.priveno.chat

import android.app.Activity
import android.app.Notification
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.api.AttachmentUploader
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.db.entity.MessageEntity
import com.priveno.chat.data.model.MessageAttachment
import com.priveno.chat.data.repository.ReadReceiptRepository
import com.priveno.chat.service.UploadService
import com.priveno.chat.service.UploadService_GeneratedInjector
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * MainActivity's chat screen against the stand-in server, the other side of a direct
 * chat being a Peer: history and live sync, sending, reply/edit/delete/react/retry, attachments,
 * their preview, and voice dictation (transcribed by the stand-in server's pocketsphinx).
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * An empty rule launches nothing itself; openChat starts MainActivity, and the rule then finds
     * that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: PrivenoApp = ApplicationProvider.getApplicationContext()
    /**
     * The account signed in on the screen; peer never touches the UI.
     */
    private lateinit var me: Peer
    private lateinit var peer: Peer
    /**
     * Created by peer in setup; its id also names the server path msgs_<id> that the tests read
     * and overwrite.
     */
    private lateinit var dm: ChatEntity
    /**
     * Set only by openChat, so close checks isInitialized before closing it.
     */
    private lateinit var main: ActivityController<MainActivity>

    /**
     * runBlocking makes setup finish before the test body runs. Setting up encryption for both
     * emails lets either side encrypt and decrypt in this chat.
     */
    @Before fun dmWithKey() = runBlocking {
        me = Peer().signUp()
        peer = Peer().signUp()
        dm = peer.chats.createDirectChat(me.email).getOrThrow()
        peer.keys.ensureEncryptionSetup(dm.id, peer.email, listOf(peer.email, me.email))
    }

    @After fun close() {
        forgetFileProviderRoots()
        // Tests point the hosts property at an unreachable port to force failures, so it is reset
        // here for whatever runs next.
        System.setProperty("priveno.hosts", StandIns.server.baseUrl)
        // runCatching keeps a failure while closing from hiding the test's own result.
        if (::main.isInitialized) runCatching { main.close() }
    }

    @Test fun historyLiveSyncDayDividersReadReceipts() {
        peerSays("old news")
        // Sent three days ago: its server copy is dated so.
        val old = System.currentTimeMillis() - 3 * DAY
        val id = peerMessages().single().id
        runBlocking {
            // Reads the whole message map for the chat through peer's client and takes the record
            // keyed by the message id.
            val copy = command(peer, "getAllVariables", "path" to "msgs_${dm.id}").getJSONObject(".value").getJSONObject(id)
            // Writes the same record back with only ts changed, so the next load dates it three
            // days ago without touching its ciphertext.
            command(peer, "setVariable", "path" to "msgs_${dm.id}/$id", "value" to copy.put("ts", old))
        }
        peerSays("this morning")
        openChat()
        compose.waitFor(hasText("old news"))
        compose.waitFor(hasText("this morning"))
        // An older day gets a divider in the pattern "d MMMM yyyy" (day, full month name,
        // four-digit year) in the default locale, while today's messages get "Today".
        assertTrue(compose.exists(hasText(SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(old)))))
        assertTrue(compose.exists(hasText("Today")))

        // Live: a message sent while the chat is open shows up, read, without a notification.
        val live = peerSays("are you there?")
        compose.waitFor(hasText("are you there?"))
        // The receipts map gives, per user, the time read up to; a missing entry counts as 0, so
        // this waits until opening the chat has marked the live message read.
        compose.eventually { (receipts()[me.email] ?: 0) >= live.createdAt }
        // Scans every posted notification's text for the live message.
        assertFalse(notifications().any { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".contains("are you there?") })

        // My message turns from sent to read once Peer has read it.
        send("yes")
        compose.waitFor(hasContentDescription("Sent"))
        // Right after sending, the bubble is only marked Sent, because peer has not read anything
        // yet.
        assertFalse(compose.exists(hasContentDescription("Read")))
        val mine = peerMessages().last()
        assertEquals("yes", mine.text)
        // Peer marks the chat read up to my message's creation time; the screen picks this up
        // without any further input.
        runBlocking { ReadReceiptRepository(peer.client).markRead(dm.id, peer.email, mine.createdAt) }
        compose.eventually { compose.exists(hasContentDescription("Read")) }
    }

    @Test fun sendText() {
        openChat()
        send("hello peer")
        compose.waitFor(hasContentDescription("Sent"))
        val got = peerMessages().single()
        // Comparing pairs checks text and sender in a single assertion.
        assertEquals("hello peer" to me.email, got.text to got.senderUserId)
        // On the server only ciphertext
        val stored = runBlocking { command(peer, "getAllVariables", "path" to "msgs_${dm.id}") }.getJSONObject(".value").getJSONObject(got.id)
        // The raw server record must not contain the plaintext and must carry a non-blank ct
        // field.
        assertFalse(stored.toString().contains("hello peer"))
        assertTrue(stored.getString("ct").isNotBlank())
    }

    @Test fun replyEditDeleteReactRetry() {
        peerSays("question")
        openChat()
        compose.waitFor(hasText("question"))
        // The reply bar names the peer's email as the author being answered.
        menu("question", "Reply")
        compose.waitFor(hasText("Reply to ${peer.email}"))
        send("answer")
        compose.waitFor(hasText("answer"))
        // Reacting through the same long-press menu; the bubble then shows the emoji with a count
        // of 1.
        menu("question", "👍")
        compose.waitFor(hasText("👍 1"))
        // Waits for every send to settle, so the edit acts on a message the server already holds.
        sent()
        menu("answer", "Edit")
        compose.waitFor(hasText("Editing"))
        // Cleared so that the field holds only the new text before send types it.
        field().performTextClearance()
        send("answer v2")
        compose.waitFor(hasText("edited "))
        compose.eventually {
            // Destructures the first two messages, oldest first, and retries until the edit, its
            // editedAt and my reaction have all reached the server.
            val (question, reply) = peerMessages()
            reply.text == "answer v2" && reply.editedAt != null && question.reactionsJson.contains(me.email)
        }
        val (question, reply) = peerMessages()
        // The reply must point at the question by id, quote its text and be sent by me.
        assertEquals(Triple(question.id, "question", me.email), Triple(reply.replyToId, reply.replyToText, reply.senderUserId))

        menu("answer v2", "Delete")
        compose.waitFor(hasText("Message deleted"))
        // Index 1 is the answer; deleting keeps the row but sets deletedAt.
        compose.eventually { peerMessages()[1].deletedAt != null }

        // Sent while the server can't be reached it fails; once it can, Retry sends it.
        System.setProperty("priveno.hosts", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        send("offline note")
        compose.waitFor(hasText("Not sent. Retry"))
        // The server is reachable again before Retry is clicked, so the retried send succeeds.
        System.setProperty("priveno.hosts", StandIns.server.baseUrl)
        compose.onNodeWithText("Not sent. Retry").performClick()
        sent()
        assertFalse(compose.exists(hasText("Not sent. Retry")))
        // The retried message arrives last in peer's chat.
        assertEquals("offline note", peerMessages().last().text)
    }

    @Test fun sendImageWithProgressAndThumbnail() {
        // The app's one UploadManager, as the upload service is given it.
        val uploads = Robolectric.buildService(UploadService::class.java).get()
            .also { (it.generatedComponent() as UploadService_GeneratedInjector).injectUploadService(it) }.uploadManager.uploads
        // Synchronized because the Unconfined collector appends on whichever thread emits.
        val progress = Collections.synchronizedList(mutableListOf<Float>())
        // Records the progress of every upload in every emitted map.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { uploads.collect { m -> m.values.forEach { progress += it.progress } } }
        val picked = jpeg("holiday.jpg", 640, 480)
        forgetFileProviderRoots()
        openChat()
        compose.onNodeWithContentDescription("Attach").performClick()
        pick(main.get(), FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", picked))
        compose.waitFor(hasContentDescription("holiday.jpg"))
        sent()
        watch.cancel()
        // After removing repeats, only 0 then 1 were reported, in that order.
        assertEquals(listOf(0f, 1f), progress.distinct())
        // Drains started-service intents until null, looking for one that targets UploadService.
        compose.eventually { generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == UploadService::class.java.name } }

        // Peer gets the picture under its picked name, with a thumbnail the server made.
        val att = MessageAttachment.fromJsonArray(peerMessages().single().attachmentsJson).single()
        assertEquals("image" to "holiday.jpg", att.type to att.name)
        // The bytes downloaded from the full URL equal the picked file, so the image is stored
        // unchanged.
        assertArrayEquals(picked.readBytes(), URL(att.fullUrl).readBytes())
        val thumb = ImageIO.read(URL(att.thumbUrl))
        // The thumbnail exists and fits within 128 by 128 pixels.
        assertTrue(att.thumb != null && thumb.width <= 128 && thumb.height <= 128)
    }

    @Test fun previewAnAttachment() {
        val file = jpeg("sunset.jpg", 300, 200)
        val stored = runBlocking {
            // Peer uploads the file directly, then finalizes a local message that points at the
            // local file with the uploaded attachment, as the app's own send path would.
            val att = AttachmentUploader(app, peer.client).upload(android.net.Uri.fromFile(file), dm.id)!!
            val cid = peer.messages.createLocalMessage(dm.id, peer.email, "", MessageAttachment("image", "file://${file.path}", "sunset.jpg"))
            peer.messages.finalizeUpload(dm.id, peer.email, cid, "", att)
            // The last path segment of the stored URL is what the preview uses as its content
            // description.
            att.url.substringAfterLast('/')
        }
        openChat()
        compose.waitFor(hasContentDescription("sunset.jpg"))
        compose.onNodeWithContentDescription("sunset.jpg").performClick()
        // The preview shows the stored picture full size, loaded from the server.
        compose.waitFor(hasContentDescription(stored))
        assertTrue(compose.exists(hasContentDescription("Open")))
        // While the preview is open, the chat's Attach button is gone, so Back must bring it back.
        compose.waitUntil(10_000) { !compose.exists(hasContentDescription("Attach")) }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitFor(hasContentDescription("Attach"))
    }

    @Test fun voiceDictationAddsTheSpokenWords() {
        openChat()
        compose.onNode(hasSetTextAction()).performTextInput("Sure,")
        // Not audio: the server's reason shows and the field keeps what was typed.
        dictate(ByteArray(2048) { it.toByte() })
        compose.waitFor(hasText("the audio could not be decoded"))
        // After the failure the typed text is left as it was.
        assertEquals("Sure,", inputText())
        // Spoken words, as pocketsphinx heard them, follow what was typed.
        dictate(javaClass.getResourceAsStream("/see_you_tomorrow.m4a")!!.readBytes())
        compose.eventually { inputText() == "Sure, see you tomorrow" }
        // The microphone button is offered again once the transcript is in.
        assertTrue(compose.exists(hasContentDescription("Voice input")))
    }

    /** Records [audio]: what the microphone records, through Robolectric's MediaRecorder, into the file it was given. */
    private fun dictate(audio: ByteArray) {
        compose.onNodeWithContentDescription("Voice input").performClick()
        compose.waitFor(hasText("Recording… tap the microphone to stop"))
        var recording: File? = null
        // Polls the cache directory until exactly one file whose name starts with voice_ exists;
        // singleOrNull keeps waiting while there are none or several.
        compose.eventually { recording = app.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.singleOrNull(); recording != null }
        // Overwrites the recorder's file before stopping, so these bytes are what gets sent to the
        // server.
        recording!!.writeBytes(audio)
        compose.onNodeWithContentDescription("Stop recording").performClick()
    }

    /**
     * Reads the EditableText semantics of the only text field; the result is null if it has none.
     */
    private fun inputText() = compose.onNode(hasSetTextAction()).fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text

    private fun openChat() {
        // Kept in main so close() can shut this activity down.
        main = compose.startSignedIn(me)
        compose.waitFor(hasText(peer.email))
        compose.onNodeWithText(peer.email).performClick()
        // Attach appears only on the chat screen, so it confirms the chat opened.
        compose.waitFor(hasContentDescription("Attach"))
    }

    private fun field() = compose.onNode(hasSetTextAction())

    private fun send(text: String) {
        field().performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** Long-presses the (first) bubble showing [text] and picks [item] from its menu. */
    private fun menu(text: String, item: String) {
        // onFirst avoids a failure when more than one node shows the same text.
        compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
        compose.waitFor(hasText(item))
        compose.onNodeWithText(item).performClick()
    }

    /** Waits until none of my messages is still being sent. */
    private fun sent() = compose.eventually {
        // All three must hold at once: something marked Sent, and nothing marked Sending or
        // Failed.
        compose.exists(hasContentDescription("Sent")) && !compose.exists(hasContentDescription("Sending")) && !compose.exists(hasContentDescription("Failed"))
    }

    private fun peerSays(text: String): MessageEntity = runBlocking {
        // Returns the last row in peer's local store for the chat, which is the one just sent,
        // since rows come oldest first.
        peer.messages.sendMessage(dm.id, peer.email, text)
        peer.db.messageDao().getByChat(dm.id).last()
    }

    /** The chat as Peer has it after a sync, oldest first. */
    private fun peerMessages(): List<MessageEntity> = runBlocking {
        // forceRefresh makes peer read the server again rather than use what it already holds.
        peer.messages.syncMessages(dm.id, forceRefresh = true)
        peer.db.messageDao().getByChat(dm.id)
    }

    /**
     * Peer's view of the chat's read receipts, keyed by user email.
     */
    private fun receipts() = runBlocking { ReadReceiptRepository(peer.client).syncReadReceipts(dm.id) }

    /**
     * Builds a JSON request with ".command" set to name plus each field pair, and sends it as the
     * given user.
     */
    private suspend fun command(who: Peer, name: String, vararg fields: Pair<String, Any>) =
        who.client.sendAuthenticated(JSONObject().put(".command", name).apply { fields.forEach { (k, v) -> put(k, v) } })

    private fun jpeg(name: String, w: Int, h: Int) = File(app.cacheDir, name).also {
        // A w by h RGB image with one pixel set at its centre, written as JPEG into the cache
        // directory under name.
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(w / 2, h / 2, 0xff8800) }, "jpg", it)
    }

    /** Answers the open file picker with [uri], as the system's picker would. */
    private fun pick(activity: Activity, uri: android.net.Uri) {
        val shadow = shadowOf(activity)
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        compose.eventually {
            // Drains activities started for a result until one asks for ACTION_GET_CONTENT; the
            // others are discarded.
            request = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }
            request != null
        }
        // Delivers RESULT_OK with uri as the data to the request that opened the picker.
        shadow.receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private companion object {
        /**
         * Milliseconds in one day: 24 × 3,600,000 = 86,400,000.
         */
        const val DAY = 24 * 3600_000L
    }
}
