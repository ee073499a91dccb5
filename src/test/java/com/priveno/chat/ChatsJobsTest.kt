/*
 * Exercises the chat list, the group screens, the profile and link handling of MainActivity under
 * Robolectric. Each test signs up two accounts. Chats are built through repository calls by
 * whichever account owns them, MainActivity is started signed in as me, and results are checked
 * both on screen and through the server, usually by asking as the peer. Every activity controller
 * is collected in opened, so teardown can close them newest first. group() gives each group one
 * extra address starting with x-, and members() drops such addresses again so assertions see only
 * real users.
 */
package com.priveno.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.repository.ChatRepository
import com.priveno.chat.data.repository.InviteRepository
import com.priveno.chat.data.repository.PresenceRepository
import com.priveno.chat.ui.MainViewModel
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * MainActivity's screens against the stand-in server: the chats
 * list, new and removed chats, a group's members, name and avatar, invite and DM links, the
 * profile, sharing the log, and the repairs run after sign-in. Other users are Peers.
 */
@RunWith(RobolectricTestRunner::class)
class ChatsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: PrivenoApp = ApplicationProvider.getApplicationContext()
    /**
     * Every controller started by start() or view(), in start order.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()
    private lateinit var me: Peer
    private lateinit var peer: Peer

    @Before fun users() {
        me = Peer().signUp()
        peer = Peer().signUp()
    }

    /**
     * Closes newest first; runCatching lets the remaining closes run if one of them fails,
     * including one already closed by the test.
     */
    @After fun close() = opened.reversed().forEach { runCatching { it.close() } }

    @Test fun searchPresenceInCallMarkAndRefresh() {
        val dm = runBlocking { peer.chats.createDirectChat(me.email).getOrThrow() }
        val group = group(peer, "Book club", me.email)
        val main = start()
        // The repairs after sign-in bring in the chats the server lists.
        compose.waitFor(hasText(peer.email))
        compose.waitFor(hasText("Book club"))

        compose.onNode(hasSetTextAction()).performTextInput("book")
        // "book" hides the direct chat but keeps "Book club", so matching ignores case.
        compose.waitUntil(10_000) { !compose.exists(hasText(peer.email)) }
        assertTrue(compose.exists(hasText("Book club")))
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.waitFor(hasText(peer.email))

        // A heartbeat from peer makes the online mark appear in my list.
        runBlocking { PresenceRepository(peer.client).sendHeartbeat() }
        compose.eventually { compose.exists(hasContentDescription("Online")) }

        // A chat made elsewhere shows after a pull to refresh (nothing else syncs the list meanwhile).
        group(peer, "Chess", me.email)
        // The list is the node that can scroll to an index; swiping down on it triggers the
        // refresh.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        compose.eventually { compose.exists(hasText("Chess")) }
        // The earlier group is still listed after the refresh; displayName was set to its name by
        // group().
        assertTrue(compose.exists(hasText(group.displayName)))

        // Starts an audio call in the direct chat, using the room id derived from the chat id.
        runBlocking { peer.calls.startCall(dm.id, peer.email, CallRepository.groupRoomId(dm.id), "audio") }
        // The in-call mark is expected only after the activity is paused and resumed.
        main.pause().resume()
        compose.eventually { compose.exists(hasContentDescription("In call")) }
    }

    @Test fun directChatByEmail_deleteAndLeaveFromList() {
        val theirs = group(peer, "Their group", me.email)
        DialogLayouts.install()
        start()
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.waitFor(hasText("Create"))
        // The e-mail field is the text field whose label reads "E-mail".
        compose.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(peer.email)
        compose.onNodeWithText("Create").performClick()
        // The audio-call button marks that the chat screen is open.
        compose.waitFor(hasContentDescription("Appel audio"))
        // The direct chat's id follows from the two emails, so the test can look it up on the
        // server without reading it from the UI.
        val dmId = ChatRepository.directChatId(me.email, peer.email)
        // Sorting both lists makes the check ignore member order.
        assertEquals(listOf(me.email, peer.email).sorted(), runBlocking { peer.chats.getGroupInfo(dmId).getOrThrow().allMembers.sorted() })
        compose.onNodeWithContentDescription("Retour").performClick()

        // The DM is mine: a long press offers to delete it, on the server too.
        longPress(peer.email)
        compose.waitFor(hasText("Delete this chat?"))
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { !compose.exists(hasText(peer.email)) }
        // After the delete, the server has no such chat for peer either.
        assertTrue(runBlocking { peer.chats.getGroupInfo(dmId) }.isFailure)

        // Peer's group: I can only leave it.
        compose.waitFor(hasText("Their group"))
        longPress("Their group")
        compose.waitFor(hasText("Leave this chat?"))
        compose.onNodeWithText("Leave").performClick()
        compose.waitUntil(10_000) { !compose.exists(hasText("Their group")) }
        assertFalse(me.email in runBlocking { peer.chats.getGroupInfo(theirs.id).getOrThrow().allMembers })
    }

    @Test fun membersAddRemoveAndOpenDm_groupAvatar_shareInvite() {
        val third = Peer().signUp()
        val fourth = Peer().signUp()
        val mine = group(me, "Team", peer.email, third.email)
        val main = start()
        compose.waitFor(hasText("Team"))
        compose.onNodeWithText("Team").performClick()
        compose.onNodeWithContentDescription("Menu conversation").performClick()
        compose.waitFor(hasText(third.email))
        // My own row is labelled with my email followed by "(you)".
        assertTrue(compose.exists(hasText("${me.email} (you)")))

        compose.onNodeWithContentDescription("Remove ${third.email}").performClick()
        compose.waitUntil(10_000) { !compose.exists(hasText(third.email)) }
        compose.onNode(hasSetTextAction() and hasText("Add member by email")).performTextInput(fourth.email)
        compose.onNodeWithText("Add").performClick()
        // Polls the server until the set is exactly me, peer and fourth, with the x- address
        // filtered out.
        compose.eventually { members(mine.id) == setOf(me.email, peer.email, fourth.email) }
        compose.waitFor(hasText(fourth.email))

        // The invite link goes to a share chooser; its token is the one the server keeps.
        compose.onNodeWithText("Share link").performClick()
        val link = Uri.parse(chosen().getStringExtra(Intent.EXTRA_TEXT))
        // The link's host must be the one the app builds its links with.
        assertEquals("chat-portal.example", link.host)
        assertEquals(mine.id, link.getQueryParameter("group"))
        // The invite parameter must equal the token peer gets for the same group, so both sides
        // share a single token.
        assertEquals(runBlocking { peer.invites.getOrCreateToken(mine.id) }, link.getQueryParameter("invite"))

        // Group avatar picked from the gallery, stored for everyone.
        compose.onNodeWithContentDescription("Menu conversation").performClick()
        compose.waitFor(hasText("Group avatar"))
        compose.onNodeWithText("Group avatar").performClick()
        pickImage(main.get())
        // Peer can load the group avatar, so it was stored on the server rather than only on my
        // device.
        compose.eventually { runBlocking { AvatarRepository(app, peer.client).loadGroupAvatar(mine.id) } != null }

        // A member's row opens the direct chat with them.
        compose.waitFor(hasText(peer.email))
        compose.onNodeWithText(peer.email).performClick()
        val dmId = ChatRepository.directChatId(me.email, peer.email)
        // Tapping a member creates the direct chat on the server, where peer can then find it.
        compose.eventually { runBlocking { peer.chats.getGroupInfo(dmId) }.isSuccess }
        // Peer sent no heartbeat in this test, so the direct chat shows it as offline.
        compose.waitFor(hasText("Offline"))
    }

    @Test fun renameGroupAndLocalAlias() {
        val mine = group(me, "Old name", peer.email)
        val theirs = group(peer, "Peer's name", me.email)
        DialogLayouts.install()
        start()
        // As admin, the rename reaches the server.
        rename("Old name", "New name")
        compose.waitFor(hasText("New name"))
        // serverName asks the server for the group's meta name as the given user.
        assertEquals("New name", serverName(me, mine.id))
        // In someone else's group the name given is mine alone, and the list finds it.
        rename("Peer's name", "My alias")
        compose.waitFor(hasText("My alias"))
        // The search matches my alias, so the list filters by the name shown to me.
        compose.onNode(hasSetTextAction()).performTextInput("alias")
        compose.waitUntil(10_000) { !compose.exists(hasText("New name")) }
        assertTrue(compose.exists(hasText("My alias")))
        // Peer's group keeps its own name on the server; the alias never leaves my device.
        assertEquals("Peer's name", serverName(peer, theirs.id))
    }

    @Test fun inviteAndDmLinksOpenTheirChats() {
        val club = group(peer, "Link club")
        // Non-null asserted, since the link below needs a token.
        val token = runBlocking { peer.invites.getOrCreateToken(club.id) }!!
        val link = peer.invites.buildGroupInviteUrl(club.id, token)
        val browsed = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest sends a browsable VIEW of this link to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(browsed, 0)?.activityInfo?.name)
        // Starting once signs me in; the controller stays in opened, where its second close at
        // teardown is wrapped in runCatching.
        start().close()
        // A link whose token is not the group's joins nothing.
        view(peer.invites.buildGroupInviteUrl(club.id, token.reversed()))
        compose.waitFor(hasContentDescription("Appel audio"))
        assertFalse(me.email in members(club.id))
        // The link's activity is closed and dropped from opened before the next link opens.
        opened.removeAt(opened.lastIndex).close()

        // Opened from a browser while signed in: joins the group and opens it.
        view(link)
        compose.waitFor(hasText("Link club"))
        compose.waitFor(hasContentDescription("Appel audio"))
        assertTrue(me.email in members(club.id))
        opened.removeAt(opened.lastIndex).close()

        // A DM link opens the direct chat with that address, made on the server when new.
        val other = Peer().signUp()
        // A DM link for an address built by my own client.
        view(InviteRepository(me.client).buildDmUrl(other.email))
        compose.waitFor(hasText(other.email))
        compose.waitFor(hasContentDescription("Appel audio"))
        // Asked as the other user, who sees the chat created with both of us as members.
        assertEquals(setOf(me.email, other.email), members(ChatRepository.directChatId(me.email, other.email), other))
    }

    @Test fun profileSaved_profileAvatar() {
        val main = start()
        compose.onNodeWithText("Profile").performClick()
        compose.waitFor(hasText("First name"))
        // Replacement clears whatever the field held before, while Last name is typed into
        // directly.
        compose.onNode(hasSetTextAction() and hasText("First name")).performTextReplacement("Ada")
        compose.onNode(hasSetTextAction() and hasText("Last name")).performTextInput("Lovelace")
        // With the server out of reach the edits are not taken as saved, and they stay to be saved again.
        val hosts = System.setProperty("priveno.hosts", "http://127.0.0.1:9")
        compose.onNodeWithText("Save").performClick()
        // Gives the failed save two seconds to settle before the check.
        compose.runFor(2_000)
        System.setProperty("priveno.hosts", hosts)
        assertFalse(compose.exists(hasText("Saved")))
        compose.onNodeWithText("Save").performClick()
        compose.waitFor(hasText("Saved"))
        // Saved as "first last", and peer reads that as my display name from the server.
        assertEquals("Ada Lovelace", runBlocking { peer.chats.fetchUserDisplayName(me.email) })

        compose.onNodeWithText("Change photo").performClick()
        pickImage(main.get())
        // Peer can load my avatar, so the photo reached the server.
        compose.eventually { runBlocking { AvatarRepository(app, peer.client).loadAvatar(me.email) } != null }
    }

    @Test fun shareLogs() {
        start()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Share logs").performClick()
        val send = chosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        // The share carries read permission for the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider serves the log file the app wrote (its content is what Logger holds).
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The provider reports the shared file's display name as app_logs.txt.
            assertEquals("app_logs.txt", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
        }
        // The app wrote the log into the cache directory, and it contains at least one entry
        // mentioning MainActivity.
        assertTrue(File(app.cacheDir, "app_logs.txt").readText().contains("MainActivity"))
    }

    @Test fun keysAndRepairsAfterSignIn() {
        val dm = runBlocking { peer.chats.createDirectChat(me.email).getOrThrow() }
        // An older two-person group with me, made as a dialog before direct chats had their own id.
        val dup = "0ld${System.nanoTime()}".take(12)
        runBlocking {
            // Made with raw commands, not createChat, so the group has just the two of us and my
            // email as its name, and no extra x- member.
            peer.client.sendAuthenticated(JSONObject().put(".command", "createGroup").put("group_id", dup).put("name", me.email).put("creator", peer.email))
            for ((user, role) in listOf(peer.email to "admins", me.email to "members")) {
                peer.client.sendAuthenticated(JSONObject().put(".command", "addGroupMember").put("group_id", dup).put("user", user).put("role", role))
            }
        }
        val main = start()
        // Keyed to the activity, the provider returns the same MainViewModel instance the activity
        // uses.
        val vm = ViewModelProvider(main.get())[MainViewModel::class.java]
        compose.eventually { vm.keyRepository.keysReady.value }
        // Up to 30 s for the repairs to remove me from the old group and for no row containing
        // "(dialog" to remain.
        compose.eventually(30_000) { me.email !in members(dup) && !compose.exists(hasText("(dialog", substring = true)) }
        // The direct chat brought in gets its key when opened, now that my keys are ready.
        compose.onNodeWithText(peer.email).performClick()
        compose.eventually { runBlocking { peer.keys.loadGroupKey(dm.id) } != null }
    }

    private fun start(): ActivityController<MainActivity> = compose.startSignedIn(me).also { opened += it }

    /** MainActivity started by the platform for a link the user opened. */
    private fun view(url: String) {
        // setClass makes the intent explicit, so MainActivity handles it without resolution.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)
        // setup() drives the activity through create, start and resume.
        opened += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** A group made by [owner] on its own device, named [name], with [members]. */
    private fun group(owner: Peer, name: String, vararg members: String) = runBlocking {
        // Creates the group with the given members plus one unique x- address, then renames it.
        val chat = owner.chats.createChat(listOf(*members, "x-${System.nanoTime()}@example.org")).getOrThrow()
        owner.chats.renameGroup(chat.id, name).getOrThrow()
        // Returns the created entity with its display name set to the new name.
        chat.copy(peerDisplayName = name)
    }

    private fun members(groupId: String, asked: Peer = peer) =
        runBlocking { asked.chats.getGroupInfo(groupId).getOrThrow().allMembers }.filter { !it.startsWith("x-") }.toSet()

    private fun serverName(asked: Peer, groupId: String) = runBlocking {
        // Reads group.meta.name from the server's reply to getGroup.
        asked.client.sendAuthenticated(JSONObject().put(".command", "getGroup").put("group_id", groupId))
    }.getJSONObject("group").getJSONObject("meta").getString("name")

    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    private fun rename(from: String, to: String) {
        compose.waitFor(hasText(from))
        compose.onNodeWithText(from).performClick()
        compose.onNodeWithContentDescription("Menu conversation").performClick()
        compose.waitFor(hasText("Rename"))
        compose.onNodeWithText("Rename").performClick()
        compose.waitFor(hasText("Rename chat"))
        // The rename field is the text field that currently shows the old name.
        compose.onNode(hasSetTextAction() and hasText(from)).performTextReplacement(to)
        compose.onNodeWithText("Save").performClick()
        // The dialog closing shows that the save finished.
        compose.waitUntil(10_000) { !compose.exists(hasText("Rename chat")) }
        compose.onNodeWithContentDescription("Retour").performClick()
    }

    /** What the user was offered to share through the system chooser. */
    @Suppress("DEPRECATION")
    private fun chosen(): Intent =
        compose.nextStartedActivity { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT)!!

    /** Answers the open image picker with a JPEG, as the gallery would. */
    private fun pickImage(activity: Activity) {
        val shadow = shadowOf(activity)
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        compose.eventually {
            // Discards other for-result starts until one asks for ACTION_GET_CONTENT.
            request = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }
            request != null
        }
        // A new 320 by 240 JPEG per call; nanoTime keeps the file names apart.
        val jpeg = File(app.cacheDir, "picked-${System.nanoTime()}.jpg")
        ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        // Returns the file's URI with RESULT_OK, as a gallery would.
        shadow.receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
    }
}
