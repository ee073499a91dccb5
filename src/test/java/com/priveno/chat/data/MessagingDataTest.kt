package com.priveno.chat.data

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.crypto.CryptoManager
import com.priveno.chat.data.db.AppDatabase
import com.priveno.chat.data.db.entity.UserEntity
import com.priveno.chat.data.model.MessageAttachment
import com.priveno.chat.data.model.MessageStatus
import com.priveno.chat.data.relay.BleTransport
import com.priveno.chat.data.relay.InMemoryRelayQueue
import com.priveno.chat.data.relay.InMemorySeenSet
import com.priveno.chat.data.relay.PeerHandle
import com.priveno.chat.data.relay.RelayFloodEngine
import com.priveno.chat.data.relay.RelayHeader
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.data.repository.AvatarRepository
import com.priveno.chat.data.repository.ChatRepository
import com.priveno.chat.data.repository.InviteRepository
import com.priveno.chat.data.repository.KeyRepository
import com.priveno.chat.data.repository.MessageRepository
import com.priveno.chat.fcm.FCMSender
import com.priveno.chat.notifications.NotificationHelper
import com.priveno.stub.server.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Data layer against the stand-in server: two (three) users, each with an own local database and
 * settings, start a DM and a group by invite link and exchange encrypted messages.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingDataTest {
    /**
     * Made fresh in setUp for each test, so no chat, key or profile carries over from one test to
     * the next.
     */
    private lateinit var server: StubServer
    private lateinit var dir: File
    /**
     * Every Device adds itself here from its init block, which is how tearDown finds and closes
     * each database a test opened.
     */
    private val devices = mutableListOf<Device>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Inner so it can read the test's dir and context; dir is only set in setUp, so a Device must
     * not be built before setUp has run.
     */
    private inner class Device(val email: String) {
        // In-memory, so a device's local state exists only until tearDown closes it.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        // The file is named by the device's email, so two devices in one test never share
        // settings.
        val dataStore = PreferenceDataStoreFactory.create(scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) {
            File(dir, "$email.preferences_pb")
        }
        /** This device's requests that fail on the way, and those the server answers with a refusal. */
        var failing: (JSONObject) -> Boolean = { false }
        // Both predicates are read afresh on every request, so a test can swap them mid-test (as
        // the key-read failure and the refused member additions do) and put them back to { false }
        // afterwards.
        var refusing: (JSONObject) -> Boolean = { false }
        // Parses each request body as the JSON command it carries (body!! means a bodyless request
        // fails here). A failing command throws IOException before the server sees it. A refused
        // command gets a made-up HTTP 200 whose JSON has ".status" "error" without reaching the
        // server. Anything else goes through unchanged.
        val client = ReForceClient(dataStore, OkHttpClient.Builder().addInterceptor { chain ->
            val cmd = JSONObject(Buffer().also { chain.request().body!!.writeTo(it) }.readUtf8())
            when {
                failing(cmd) -> throw IOException("connection lost")
                // The code is 200 on purpose, so the refusal arrives as a normal answer carrying
                // an error status rather than as a transport failure.
                refusing(cmd) -> Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(JSONObject().put(".status", "error").put(".reason", "refused").toString().toResponseBody()).build()
                else -> chain.proceed(chain.request())
            }
        }.build())
        // One CryptoManager per device, handed to both the key repository and the message
        // repository.
        val crypto = CryptoManager()
        val keys = KeyRepository(client, crypto)
        val auth = AuthRepository(client, dataStore, db.userDao())
        val chats = ChatRepository(client, db.chatDao(), db.userDao(), keys)
        val queue = InMemoryRelayQueue()
        // The relay engine gets NoTransport, so relayed messages only pile up in this device's
        // queue, which the direct-chat test then reads back.
        val messages = MessageRepository(
            client, db.messageDao(), db.chatDao(), db.userDao(), keys, crypto, chats,
            NotificationHelper(context, dataStore), FCMSender(context, client),
            RelayFloodEngine(NoTransport, InMemorySeenSet(), queue),
        )
        val invites = InviteRepository(client)

        // Registers the device for tearDown.
        init { devices += this }

        // Both steps must succeed; keys.initForUser uses the same password the account was
        // registered with.
        suspend fun signUp() {
            assertTrue(auth.register(email, email, PASSWORD).isSuccess)
            assertTrue(keys.initForUser(email, PASSWORD))
        }
    }

    /**
     * A transport that finds no peers, reports every send as not delivered and ignores the handler
     * it is given, so relay traffic never leaves the device.
     */
    private object NoTransport : BleTransport {
        override val localPeerId = "test"
        override fun discoverPeers() = emptyFlow<PeerHandle>()
        override suspend fun sendMessage(peer: PeerHandle, header: RelayHeader, payload: ByteArray) = false
        override fun setOnMessageReceived(handler: suspend (RelayHeader, ByteArray) -> Unit) {}
    }

    /**
     * System.setProperty returns the value it replaced, or null if the property was unset;
     * tearDown uses this to restore or clear it.
     */
    private var previousHosts: String? = null

    @Before
    fun setUp() {
        // One temp directory per test holds both the server's data and every device's preferences
        // file.
        dir = Files.createTempDirectory("msgtest").toFile()
        server = StubServer(File(dir, "server"))
        server.start()
        // Must be set before any repository talks to the server, since every device finds the
        // server through this property.
        previousHosts = System.setProperty("priveno.hosts", server.baseUrl)
    }

    @After
    fun tearDown() {
        // Closes each database before the server stops.
        devices.forEach { it.db.close() }
        server.stop()
        // Other test classes share one stand-in through the same property.
        previousHosts?.let { System.setProperty("priveno.hosts", it) } ?: System.clearProperty("priveno.hosts")
    }

    /**
     * A DM between two devices: sending, server-side ciphertext, sync on the peer, then reply,
     * reaction, edit, delete, unread counting and the relay feed.
     */
    @Test
    fun directChatMessagesTravelEncryptedBothWays() = runBlocking {
        val a = Device("alice@example.org").apply { signUp() }
        val b = Device("bob@example.org").apply { signUp() }

        // The peer address is given with capitals and a trailing space; the assertion below
        // expects the chat's peerId in trimmed lowercase form.
        val chat = a.chats.createDirectChat("Bob@Example.org ").getOrThrow()
        assertFalse(chat.isGroup)
        assertEquals("bob@example.org", chat.peerId)
        // The chat key is set up before the first send.
        a.keys.ensureEncryptionSetup(chat.id, a.email, listOf(a.email, b.email))
        a.messages.sendMessage(chat.id, a.email, "hello bob")
        // single() also asserts the send left exactly one local row.
        val sent = a.db.messageDao().getByChat(chat.id).single()
        assertEquals(MessageStatus.SENT, sent.status)

        // On the server the text is ciphertext only
        val stored = a.client.sendAuthenticated(JSONObject().put(".command", "getAllVariables").put("path", "msgs_${chat.id}"))
            .getJSONObject(".value").getJSONObject(sent.id)
        // The raw record on the server must not contain the plaintext, and its "ct" field must be
        // non-blank.
        assertFalse(stored.toString().contains("hello bob"))
        assertTrue(stored.getString("ct").isNotBlank())

        // Bob: the DM comes with the chat list sync (as a DM), the message with the message sync
        assertTrue(b.chats.syncChats().isSuccess)
        // Bob has never opened the chat, so its row can only come from his chat list sync.
        val bChat = b.db.chatDao().getById(chat.id)
        assertNotNull(bChat)
        assertFalse(bChat!!.isGroup)
        assertEquals(a.email, bChat.peerId)
        b.messages.syncMessages(chat.id, forceRefresh = true)
        val got = b.db.messageDao().getByChat(chat.id).single()
        assertEquals("hello bob", got.text)
        assertEquals(a.email, got.senderUserId)

        // Reply, reaction, edit, delete
        b.messages.sendMessage(chat.id, b.email, "hi alice", replyTo = got)
        b.messages.toggleReaction(chat.id, got, "👍", b.email)
        a.messages.syncMessages(chat.id, forceRefresh = true)
        val aMsgs = a.db.messageDao().getByChat(chat.id)
        // Two rows, because the reaction changes the existing message and adds no new one.
        assertEquals(2, aMsgs.size)
        val reply = aMsgs.first { it.senderUserId == b.email }
        assertEquals("hi alice", reply.text)
        assertEquals("hello bob", reply.replyToText)
        assertEquals(sent.id, reply.replyToId)
        // reactionsJson maps each emoji to an array of user ids; here it is only Bob's.
        assertEquals(listOf(b.email), JSONObject(aMsgs.first { it.id == sent.id }.reactionsJson).getJSONArray("👍").let { arr -> List(arr.length()) { arr.getString(it) } })

        a.messages.editMessage(chat.id, aMsgs.first { it.id == sent.id }, "hello, Bob")
        b.messages.syncMessages(chat.id, forceRefresh = true)
        val edited = b.db.messageDao().getById(sent.id)!!
        assertEquals("hello, Bob", edited.text)
        assertNotNull(edited.editedAt)

        a.messages.deleteMessage(chat.id, a.db.messageDao().getById(sent.id)!!)
        b.messages.syncMessages(chat.id, forceRefresh = true)
        val deleted = b.db.messageDao().getById(sent.id)!!
        assertNotNull(deleted.deletedAt)
        // A deleted message keeps its row, with deletedAt set and its text cleared.
        assertNull(deleted.text)

        // A new message seen from the list sync counts as unread
        a.messages.sendMessage(chat.id, a.email, "unread one")
        assertTrue(b.chats.syncChats().isSuccess)
        b.messages.syncMessages(chat.id)
        val bAfter = b.db.chatDao().getById(chat.id)!!
        // The list sync followed by a message sync without forceRefresh leaves exactly one unread,
        // and the list shows the newest text.
        assertEquals(1, bAfter.unreadCount)
        assertEquals("unread one", bAfter.lastMessageText)

        // Relay feed: recent messages are queued, encrypted
        b.messages.feedRecentMessagesToRelay(withinMs = 60_000L)
        // Two messages from the last minute went into the relay queue; the check below makes sure
        // no payload carries "unread one" in plain text.
        val queued = b.queue.allMessages()
        assertEquals(2, queued.size)
        assertFalse(queued.any { String(it.payload).contains("unread one") })
    }

    /**
     * A three-member group whose key reaches a member who joined later by invite link, through
     * another member's chat list sync.
     */
    @Test
    fun groupByInviteGetsTheKeyFromAMember() = runBlocking {
        val a = Device("ann@example.org").apply { signUp() }
        val c = Device("carl@example.org").apply { signUp() }
        val b = Device("ben@example.org").apply { signUp() }

        // Two other members make this a group.
        val group = a.chats.createChat(listOf(b.email, c.email)).getOrThrow()
        assertTrue(group.isGroup)
        a.keys.ensureEncryptionSetup(group.id, a.email, a.chats.getGroupInfo(group.id).getOrThrow().allMembers)
        a.messages.sendMessage(group.id, a.email, "welcome")

        // Dora joins by the invite link and has no key yet
        val token = a.invites.getOrCreateToken(group.id)!!
        // Dora signs up only after the token exists, so she was never part of the group's key
        // setup.
        val d = Device("dora@example.org").apply { signUp() }
        assertTrue(d.invites.acceptInvite(group.id, token, d.chats).isSuccess)
        d.chats.refreshChatMembers(group.id)
        assertNotNull(d.db.chatDao().getById(group.id))
        // Joined and listed locally, but still without the group key.
        assertNull(d.keys.loadGroupKey(group.id))

        // Ann's list sync hands the key to the new member
        assertTrue(a.chats.syncChats().isSuccess)
        // Ann's sync has to come before this one; only then does Dora have a key with which to
        // read "welcome".
        d.messages.syncMessages(group.id, forceRefresh = true)
        assertEquals("welcome", d.db.messageDao().getByChat(group.id).single().text)
        d.messages.sendMessage(group.id, d.email, "thanks")
        a.messages.syncMessages(group.id, forceRefresh = true)
        // Ann sees both messages, in the order they were sent.
        assertEquals(listOf("welcome", "thanks"), a.db.messageDao().getByChat(group.id).map { it.text })

        // Rename by the admin drops an old alias; a local alias is shown instead of the name
        a.chats.setLocalAlias(group.id, "mine")
        // The local alias is shown instead of the group name.
        assertEquals("mine", a.db.chatDao().getById(group.id)!!.displayName)
        // After the rename the alias no longer shows; displayName is the new name.
        a.chats.renameChat(group.id, "mine", "Team").getOrThrow()
        assertEquals("Team", a.db.chatDao().getById(group.id)!!.displayName)
    }

    /**
     * Network failures and server refusals during setup or membership changes must not be recorded
     * as success.
     */
    @Test
    fun failedReadsAndRefusalsAreNotTakenAsDone() = runBlocking {
        val a = Device("kim@example.org").apply { signUp() }
        val b = Device("lou@example.org").apply { signUp() }
        val c = Device("max@example.org").apply { signUp() }

        // A DM the server has and this device hasn't stays a DM
        val dm = a.chats.createDirectChat(b.email).getOrThrow()
        // The DM is on the server but not in Lou's database; creating it again from his side still
        // gives a DM with Kim as peer.
        val again = b.chats.createDirectChat(a.email).getOrThrow()
        assertFalse(again.isGroup)
        assertEquals(a.email, again.peerId)

        // Reads of the key files failing for a while don't make Lou the DM's creator: Kim's key stands
        a.keys.ensureEncryptionSetup(dm.id, a.email, listOf(a.email, b.email))
        // Kim's key, kept for the comparison after Lou's setup.
        val key = a.keys.getCachedGroupKey(dm.id)!!
        // Only reads of paths containing "/enckeys/" fail, so Lou's setup runs while unable to see
        // the existing key files.
        b.failing = { it.optString(".command") == "read" && "/enckeys/" in it.optString("path") }
        b.keys.ensureEncryptionSetup(dm.id, b.email, listOf(a.email, b.email))
        b.failing = { false }
        // A fresh KeyRepository for Kim reloads the key from the server, showing Lou's setup did
        // not replace it.
        assertEquals(key, KeyRepository(a.client, CryptoManager()).apply { initForUser(a.email, PASSWORD) }.loadGroupKey(dm.id))

        // Member additions refused: no DM is kept, and an invite stays open
        b.refusing = { it.optString(".command") == "addGroupMember" }
        // With addGroupMember refused, creating a DM fails and no row is left under that pair's
        // direct chat id.
        assertTrue(b.chats.createDirectChat(c.email).isFailure)
        assertNull(b.db.chatDao().getById(ChatRepository.directChatId(b.email, c.email)))
        // A group Lou is not in, used for the pending-invite check.
        val group = a.chats.createChat(listOf(c.email, "x@example.org")).getOrThrow()
        val invited = "chats/${group.id}/invited.json"
        // Names Lou directly in the group's invited list on the server.
        assertTrue(a.client.writeFile(invited, JSONArray().put(b.email).toString().toByteArray()))
        // addGroupMember is still refused here, so this acceptance cannot complete.
        b.chats.checkAndAcceptInvite(group.id)
        // The invited file still names Lou afterwards.
        assertTrue(b.email in a.client.parseFileContent(a.client.sendAuthenticated(JSONObject().put(".command", "read").put("path", invited)))!!)

        // A member who isn't admin can't rename or delete the group; once it is gone, the row goes
        assertTrue(c.chats.syncChats().isSuccess)
        // Max is a member but not the admin; the rename fails and his local name stays unchanged.
        assertTrue(c.chats.renameGroup(group.id, "Mine").isFailure)
        assertNotEquals("Mine", c.db.chatDao().getById(group.id)!!.peerDisplayName)
        assertTrue(c.chats.deleteGroup(group.id).isFailure)
        assertNotNull(c.db.chatDao().getById(group.id))
        // Once the admin has deleted the group, Max's delete succeeds and his local row goes.
        assertTrue(a.chats.deleteGroup(group.id).isSuccess)
        assertTrue(c.chats.deleteGroup(group.id).isSuccess)
        assertNull(c.db.chatDao().getById(group.id))
    }

    /**
     * Runs the app's startup repair steps on data shaped like older installs.
     */
    @Test
    fun startupRepairsWorkOnTheAppsData() = runBlocking {
        val a = Device("eve@example.org").apply { signUp() }
        val b = Device("finn@example.org").apply { signUp() }
        // A profile saved under the hash of the address as typed at an older sign-in (kept in the
        // users table) moves to the hash of the lowercase address, whose profile has no name
        a.db.userDao().upsert(UserEntity("Eve@Example.org", "Eve@Example.org", "Eve", null, 1L, 1L))
        // Saves a profile under the hash of the mixed-case address, next to a users row with that
        // address.
        a.client.sendAuthenticated(JSONObject().put(".command", "setAllVariables")
            .put("path", "users/${ChatRepository.profileHash("Eve@Example.org")}").put("value", JSONObject().put("firstName", "Eve")))
        val hash = a.client.ensureUserHash()!!
        // The lowercase hash's profile has an empty firstName, so the check after the migration
        // can tell the two apart.
        a.client.sendAuthenticated(JSONObject().put(".command", "setAllVariables").put("path", "users/$hash").put("value", JSONObject().put("firstName", "")))
        a.chats.migrateUserHash(hash)
        val profile = a.client.sendAuthenticated(JSONObject().put(".command", "getAllVariables").put("path", "users/$hash"))
        // The name from the old profile now sits under the current hash.
        assertEquals("Eve", profile.getJSONObject(".value").getString("firstName"))

        val dm = a.chats.createDirectChat(b.email).getOrThrow()
        // An older two-person group with the same peer, made as a dialog
        val dupId = "0123456789ab"
        a.client.sendAuthenticated(JSONObject().put(".command", "createGroup").put("group_id", dupId).put("name", b.email).put("creator", "eve@example.org"))
        // Eve is added as admin and Finn as member, matching the real DM's two people.
        for ((user, role) in listOf("eve@example.org" to "admins", b.email to "members")) {
            a.client.sendAuthenticated(JSONObject().put(".command", "addGroupMember").put("group_id", dupId).put("user", user).put("role", role))
        }
        // Removes the real DM's local row so healDroppedChats has something to restore.
        a.db.chatDao().delete(dm.id)

        a.chats.healDroppedChats()
        assertNotNull(a.db.chatDao().getById(dm.id))
        // The duplicate comes back with "(dialog" in its shown name.
        assertTrue(a.db.chatDao().getById(dupId)!!.peerDisplayName.contains("(dialog"))
        // After this both sides can get the DM key: Eve from her cache, Finn by loading it.
        a.chats.backfillDmSymKey()
        assertNotNull(a.keys.getCachedGroupKey(dm.id))
        assertNotNull(b.keys.loadGroupKey(dm.id))
        // Exactly the duplicate is purged, and its local row is gone.
        val purged = a.chats.detectAndPurgeDmDuplicates()
        assertEquals(listOf(dupId), purged.toList())
        assertNull(a.db.chatDao().getById(dupId))
        a.chats.deleteGroupKeys(purged)
        // The remaining startup steps run one after another; the check below only asserts that
        // together they leave exactly the real DM in the list.
        with(a.chats) {
            migrateForProtocolV2(); rescueOrphanMemberChats(); rewriteSnapsByNewKey(); rebuildKeysFromSnaps()
            pushSnapsToKeys(); initSymmetricKeys(); pruneCreatedKeys(); refreshChatMembers(); repairNullMembers()
            backfillPeerEmails(); logOrphanChatsAtStartup()
        }
        assertEquals(listOf(dm.id), a.db.chatDao().getAll().map { it.id })
    }

    /**
     * A 400 by 300 JPEG is uploaded as a user avatar and then as a group avatar.
     */
    @Test
    fun avatarsOfUsersAndGroupsAreStoredAndLoaded() = runBlocking {
        val a = Device("gus@example.org").apply { signUp() }
        val jpeg = File(dir, "pic.jpg").also { f ->
            ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", f)
        }
        val avatars = AvatarRepository(context, a.client)
        // Nothing is stored before the first upload.
        assertNull(avatars.loadAvatar(a.email))
        assertTrue(avatars.uploadAvatar(a.email, Uri.fromFile(jpeg)))
        assertNotNull(avatars.loadAvatar(a.email))
        // The user avatar is stored under the profile hash of the address, as avatar.jpg.
        val stored = a.client.sendAuthenticated(JSONObject().put(".command", "read")
            .put("path", "users/${ChatRepository.profileHash(a.email)}/avatar.jpg"))
        assertEquals("ok", stored.optString(".status"))

        val group = a.chats.createChat(listOf("x@example.org", "y@example.org")).getOrThrow()
        // Invalidated before the group upload.
        avatars.invalidateGroup(group.id)
        assertTrue(avatars.uploadGroupAvatar(group.id, Uri.fromFile(jpeg)))
        assertNotNull(avatars.loadGroupAvatar(group.id))
    }

    /**
     * Follows one image message through the upload states, then through the outbox once a key
     * exists, then two local data repairs.
     */
    @Test
    fun uploadHandOffsOutboxAndRepairs() = runBlocking {
        val a = Device("hal@example.org").apply { signUp() }
        // Ivy only needs an account for the DM; her device is not used again.
        Device("ivy@example.org").apply { signUp() }
        val chat = a.chats.createDirectChat("ivy@example.org").getOrThrow()

        // Upload: placeholder → stuck (pending, local file) → failed → reset → finalized and sent
        val local = MessageAttachment("image", "file:///data/pending_attachments/abc.jpg", "holiday.jpg")
        // The attachment points at a local pending file; the returned client message id tracks the
        // message from here on.
        val cid = a.messages.createLocalMessage(chat.id, a.email, "", local)
        // A pending upload with a local file counts as stuck.
        assertEquals(listOf(cid), a.messages.getStuckInternalUploads(a.email).map { it.clientMessageId })
        a.messages.markUploadFailed(a.email, cid)
        // Once marked failed it is no longer stuck, until retryMessage makes it stuck again.
        assertTrue(a.messages.getStuckInternalUploads(a.email).isEmpty())
        a.messages.retryMessage(chat.id, a.email, cid, "")
        assertEquals(1, a.messages.getStuckInternalUploads(a.email).size)
        a.messages.resetToUploadPending(a.email, cid)
        // No group key yet: the send fails, the outbox sends it once the key exists
        a.messages.finalizeUpload(chat.id, a.email, cid, "", MessageAttachment("image", "/chats/${chat.id}/files/abc.jpg", "abc.jpg"))
        val failed = a.db.messageDao().getByClientId(a.email, cid)!!
        assertEquals(MessageStatus.FAILED, failed.status)
        // The finalized attachment keeps the local display name "holiday.jpg", not the server
        // file's name.
        assertEquals("holiday.jpg", MessageAttachment.fromJsonArray(failed.attachmentsJson).single().name)
        a.keys.ensureEncryptionSetup(chat.id, a.email, listOf(a.email, "ivy@example.org"))
        // With the key now present, the outbox flush sends the failed message.
        a.messages.flushOutbox(a.email)
        assertEquals(MessageStatus.SENT, a.db.messageDao().getByClientId(a.email, cid)!!.status)

        // Repairs: a row with a "null" sender gets its sender back; a row with nothing to show goes
        val sent = a.db.messageDao().getByClientId(a.email, cid)!!
        // A users row with id "null" exists before the message row points at it.
        a.db.userDao().insertIfAbsent(UserEntity("null", "null", "null", null, 1L, 1L))
        a.db.messageDao().upsert(sent.copy(senderUserId = "null"))
        a.messages.repairNullSenderMessages()
        assertEquals(a.email, a.db.messageDao().getById(sent.id)!!.senderUserId)
        // A copy with neither text nor attachments; it is the only row the purge counts.
        a.db.messageDao().upsert(sent.copy(id = "empty1", clientMessageId = "empty1", text = null, attachmentsJson = null))
        assertEquals(1, a.messages.purgeUndecryptableMessages())
        assertNull(a.db.messageDao().getById("empty1"))
    }

    /**
     * The server's refusal text comes back as the exception's message.
     */
    @Test
    fun speechToTextReportsTheServersRefusal() = runBlocking {
        val a = Device("sam@example.org").apply { signUp() }
        val result = runCatching { a.messages.speechToText("AAAA", "m4a") }
        assertEquals("the audio could not be decoded", result.exceptionOrNull()?.message)
    }

    private companion object {
        /**
         * One password for every device's sign-up and key setup.
         */
        const val PASSWORD = "secret-pass-1"
    }
}
