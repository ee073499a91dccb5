/*
 * Robolectric tests of the app's work outside the UI, each set up with users signed up through
 * Peer. Where the platform would act, the test acts instead: started services are read from the
 * shadow application, and alarms and download completions are fired by the test. FCM messages are
 * fed to FCMService directly, and notifications are read back by channel and text. The cleanup
 * list closes every activity and service a test opened, newest first.
 */
package com.priveno.chat

import android.Manifest
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.priveno.chat.data.db.AppDatabase
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.repository.UpdateRepository
import com.priveno.chat.data.repository.UpdateRepository.Status
import com.priveno.chat.fcm.FCMService
import com.priveno.chat.service.ChatSyncService
import com.priveno.chat.service.DownloadCompleteReceiver
import com.priveno.chat.service.DownloadCompleteReceiver_GeneratedInjector
import com.priveno.chat.util.Hosts
import com.priveno.chat.worker.ChatSyncWorker
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/**
 * Against the stand-in server: the sync service and what brings it back, the sync
 * worker, message notifications, push, and self-update (Robolectric's DownloadManager is the host;
 * the test does the platform's part of a download), then UpdateRepository's states.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: PrivenoApp = ApplicationProvider.getApplicationContext()
    private val cleanup = mutableListOf<() -> Unit>()
    /**
     * Writing this file changes what is served at the APK address; the update tests compare
     * downloaded bytes against it.
     */
    private val apk = File(StandIns.server.dataDir, "app.apk")

    /**
     * POST_NOTIFICATIONS is granted so that posted notifications can be read back.
     */
    @Before fun permissions() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Runs newest first, and runCatching lets every cleanup run even if an earlier one throws.
     */
    @After fun close() = cleanup.reversed().forEach { runCatching { it() } }

    @Test fun syncServiceBootRestartAndWorker() {
        val (me, peer, dm) = dmWithPeer()
        start(me)
        val starts = mutableListOf<Intent>()
        // Each syncStarts call drains the started-service queue, so starts are gathered across
        // polls until one appears.
        compose.eventually { starts += syncStarts(); starts.isNotEmpty() }
        // Builds the service from the last start intent, then runs create and onStartCommand with
        // flags 0 and start id 1.
        val service = Robolectric.buildService(ChatSyncService::class.java, starts.last()).create().startCommand(0, 1)
        cleanup += { service.destroy() }
        closeMain()

        // The service's polling pulls Peer's message and posts its notification (sound on by default).
        runBlocking { peer.messages.sendMessage(dm.id, peer.email, "while you were away") }
        // Allows up to 60 s, since with MainActivity closed the message can only arrive through
        // the service's polling.
        compose.eventually(60_000) { messageNotification("while you were away")?.channelId == "messages_v2" }

        // Swiped away from recents: an alarm brings it back through ServiceRestartReceiver.
        syncStarts()
        service.get().onTaskRemoved(null)
        // Robolectric does not fire alarms by itself, so the test sends the next scheduled alarm's
        // PendingIntent.
        shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()
        compose.eventually { syncStarts().isNotEmpty() }
        // After a boot, for the signed-in user.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        compose.eventually { syncStarts().isNotEmpty() }
        service.destroy()
        // Its update checks end with it.
        assertFalse(ReflectionHelpers.getField<CoroutineScope>(service.get(), "serviceScope").isActive)

        // The app keeps ChatSyncWorker enqueued as periodic work; WorkManager's run of it syncs: a call placed meanwhile rings.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(PrivenoApp.SYNC_WORK).get().single()
        // single() fails unless exactly one unique work exists for SYNC_WORK. A non-null
        // periodicityInfo shows it is periodic.
        assertTrue(work.state == WorkInfo.State.ENQUEUED && work.periodicityInfo != null)
        runBlocking { peer.calls.startCall(dm.id, peer.email, CallRepository.groupRoomId(dm.id), "audio") }
        val worker = TestListenableWorkerBuilder.from(app, ChatSyncWorker::class.java)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory).build()
        // get() blocks until the pass ends; success means syncAll succeeded. The calls-channel
        // notice shows the call placed meanwhile was picked up.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        assertTrue(notifications().any { it.channelId == "calls" })
    }

    @Test fun silentNotificationOpensItsChat() {
        val (me, peer, dm) = dmWithPeer()
        val main = start(me)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitFor(hasText("Notification sound"))
        // The sound switch is the only toggleable node on Settings. Waiting for isOff confirms
        // that the new state came back from the view model.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor(isToggleable() and isOff())

        runBlocking { peer.messages.sendMessage(dm.id, peer.email, "a quiet one") }
        main.pause().resume()
        compose.eventually { messageNotification("a quiet one") != null }
        val notice = messageNotification("a quiet one")!!
        // With sound off, the notice goes to messages_silent instead of messages_v2.
        assertEquals("messages_silent", notice.channelId)
        // Delivers the notification's content intent to the running activity, as a tap would. The
        // call button and the message text show that the chat opened.
        main.newIntent(shadowOf(notice.contentIntent).savedIntent)
        compose.waitFor(hasContentDescription("Appel audio"))
        compose.waitFor(hasText("a quiet one"))
    }

    @Test fun pushTokenDeliveryAndPeerNotice() {
        val (me, peer, dm) = dmWithPeer()
        val peerToken = "peer-${UUID.randomUUID()}"
        // Peer's token is stored so that pushes meant for Peer can be taken from the server later.
        runBlocking { peer.fcm.saveToken(peer.email, peerToken) }
        start(me)
        // Signed in, the app registers the token Firebase gives it.
        val given = Tasks.await(FirebaseMessaging.getInstance().token)
        // The path is users/, then the lower-case hex MD5 of the e-mail, then /fcm_token.json.
        // Peer reads it with the read command and decodes its Base64 content.
        val mine = "users/" + MessageDigest.getInstance("MD5").digest(me.email.toByteArray()).joinToString("") { "%02x".format(it) } + "/fcm_token.json"
        compose.eventually {
            val read = runBlocking { peer.client.sendAuthenticated(JSONObject().put(".command", "read").put("path", mine)) }
            String(Base64.decode(read.optString("content"), Base64.NO_WRAP)).contains(given)
        }
        closeMain()

        // A new token is registered; Peer's message is pushed to it, and FCMService syncs and notifies.
        val fcm = Robolectric.buildService(FCMService::class.java).create().get()
        val token = "app-${UUID.randomUUID()}"
        fcm.onNewToken(token)
        runBlocking { peer.messages.sendMessage(dm.id, peer.email, "pushed to you") }
        val pushes = StandIns.server.takePushes(token)
        // Exactly one push, of type message, was queued for the new token.
        assertEquals(listOf("message"), pushes.map { it["type"] })
        // Each push map becomes a RemoteMessage bundle and goes straight to onMessageReceived, as
        // Firebase would deliver it.
        pushes.forEach { fcm.onMessageReceived(RemoteMessage(bundleOf(*it.toList().toTypedArray()))) }
        assertTrue(messageNotification("pushed to you") != null)
        // Opens the app's Room file by its name, priveno.db, to check that the message was stored,
        // then closes it.
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "priveno.db").build()
        assertTrue(runBlocking { db.messageDao().getByChat(dm.id) }.any { it.text == "pushed to you" })
        db.close()

        // A message sent from the app (chat opened from the list) is pushed to Peer.
        Robolectric.buildActivity(MainActivity::class.java).setup().also { m -> cleanup += { m.close() } }
        // The chat row is found by the part of Peer's e-mail before @, and the first match is
        // tapped.
        val listed = hasText(peer.email.substringBefore('@'), substring = true)
        compose.waitFor(listed)
        compose.onAllNodes(listed).onFirst().performClick()
        compose.waitFor(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("ping")
        compose.onNodeWithContentDescription("Send").performClick()
        val toPeer = mutableListOf<Map<String, String>>()
        // toPeer keeps every batch taken so far, so a match in an earlier batch is not lost.
        compose.eventually { toPeer += StandIns.server.takePushes(peerToken); toPeer.any { it["type"] == "message" && it["from"] == me.email } }
    }

    @Test fun newApkDownloadedAndOfferedForInstall() {
        // 1000 bytes of 1 is the first build. The two checks take it only as the baseline, so
        // nothing is downloaded.
        apk.writeBytes(ByteArray(1000) { 1 })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { m -> cleanup += { m.close() } }
        compose.waitFor(hasText("Forgot password?"))
        val dm = app.getSystemService(DownloadManager::class.java)
        val downloads = shadowOf(dm)
        checkOnResume(main)
        checkOnResume(main)
        assertEquals(0, downloads.requestCount)

        // A new build is published: it is downloaded from the one APK address, then offered.
        apk.writeBytes(ByteArray(2000) { 2 })
        checkOnResume(main)
        compose.eventually { downloads.requestCount == 1 }
        // The only download row gives the id that download() completes.
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
        val file = download(id)
        // The fetched file must match what is served, byte for byte.
        assertArrayEquals(apk.readBytes(), file.readBytes())
        compose.waitFor(hasText("Update ready"))
        compose.onNodeWithText("Install").performClick()
        // Tapping Install starts an ACTION_VIEW activity carrying the file URI and the APK MIME
        // type.
        val installer = compose.nextStartedActivity { it.action == Intent.ACTION_VIEW }
        assertEquals(Uri.fromFile(file), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)

        // Installed: the same APK is not fetched again.
        checkOnResume(main)
        assertEquals(1, downloads.requestCount)
    }

    @Test fun updateStatesAndDownloadCompleteReceiver() = runBlocking {
        val receiver = DownloadCompleteReceiver()
        (app.generatedComponent() as DownloadCompleteReceiver_GeneratedInjector).injectDownloadCompleteReceiver(receiver)
        val updates = receiver.updateRepository
        apk.delete()
        assertEquals(Status.UpToDate, updates.checkForUpdate())        // nothing served: no baseline taken
        apk.writeBytes(ByteArray(10))
        assertEquals(Status.UpToDate, updates.checkForUpdate())        // first sight: the baseline
        assertEquals(Status.UpToDate, updates.checkForUpdate())        // unchanged
        apk.writeBytes(ByteArray(20))
        // The cast fails the test unless the changed file yields DownloadNeeded. Its fingerprint
        // is recorded with the download id below.
        val needed = updates.checkForUpdate() as Status.DownloadNeeded

        val dm = app.getSystemService(DownloadManager::class.java)
        val ours = dm.enqueue(DownloadManager.Request(Uri.parse(Hosts.url(UpdateRepository.APK_URL))))
        // An unrelated download gives the receiver a completion that is not the update's.
        val other = dm.enqueue(DownloadManager.Request(Uri.parse("https://cdn.example/other")))
        updates.markDownloadStarted(needed.fingerprint, ours)
        assertEquals(Status.DownloadPending, updates.checkForUpdate())

        // Someone else's download, and ours failing, leave the update pending; ours succeeding makes it ready.
        status(dm, other, DownloadManager.STATUS_SUCCESSFUL)
        status(dm, ours, DownloadManager.STATUS_FAILED)
        complete(other)
        complete(ours)
        // Two DownloadCompleteReceiver log lines show that both broadcasts were handled before
        // readiness is checked.
        compose.eventually { ShadowLog.getLogsForTag("DownloadCompleteReceiver").size == 2 }
        assertFalse(updates.updateReady.first())
        status(dm, ours, DownloadManager.STATUS_SUCCESSFUL)
        complete(ours)
        // Ready needs both updateReady true and the Priveno update ready notification.
        compose.eventually {
            runBlocking { updates.updateReady.first() } && notifications().any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Priveno update ready" }
        }
        assertEquals(ours, updates.getReadyDownloadId())
        assertEquals(Status.UpToDate, updates.checkForUpdate())        // downloaded, not fetched again

        // After acknowledgeUpdate, the ready flag clears and the same file stays up to date. Only
        // a third size asks for a download again.
        updates.acknowledgeUpdate()
        assertFalse(updates.updateReady.first())
        assertEquals(Status.UpToDate, updates.checkForUpdate())
        apk.writeBytes(ByteArray(30))
        assertTrue(updates.checkForUpdate() is Status.DownloadNeeded)
    }

    /** The app's user and Peer (both signed up, with key pairs) share a DM Peer started, with its key. */
    private fun dmWithPeer(): Triple<Peer, Peer, ChatEntity> = runBlocking {
        val me = Peer().signUp()
        val peer = Peer().signUp()
        val dm = peer.chats.createDirectChat(me.email).getOrThrow()
        // Peer sets up encryption for both members of the DM.
        peer.keys.ensureEncryptionSetup(dm.id, peer.email, listOf(peer.email, me.email))
        Triple(me, peer, dm)
    }

    /**
     * The current MainActivity, kept so that closeMain can close it before the background parts
     * are checked.
     */
    private var main: ActivityController<MainActivity>? = null

    private fun start(me: Peer) = compose.startSignedIn(me).also { m -> main = m; cleanup += { m.close() } }

    private fun closeMain() { main?.close() }

    /** Starts of ChatSyncService asked for since the last look. */
    private fun syncStarts() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == ChatSyncService::class.java.name }.toList()

    private fun messageNotification(text: String) = notifications().firstOrNull {
        // The channel prefix covers both messages_v2 and messages_silent. A null text becomes the
        // string null in the template rather than throwing.
        it.channelId.startsWith("messages") && "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".contains(text)
    }

    private fun checkOnResume(main: ActivityController<MainActivity>) {
        // Counts the MainViewModel log lines that each update check writes. The check after a
        // resume has run once the count grows.
        fun checks() = ShadowLog.getLogsForTag("MainViewModel").count { it.msg.startsWith("checkForUpdate: result=") }
        val before = checks()
        main.pause().resume()
        compose.eventually { checks() > before }
        // A further 500 ms lets work started by the check settle before the caller asserts.
        compose.runFor(500)
    }

    /** The platform's part of download [id]: fetch its address into a file, then report success. */
    private fun download(id: Long): File {
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id)
        val shadow = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        assertEquals(Hosts.url(UpdateRepository.APK_URL), shadow.uri.toString())
        // The test fetches the address itself with java.net.URL and points the request at the
        // file. It then marks the download successful and sends the completion broadcast.
        val file = File(app.cacheDir, "download-$id.apk").apply { writeBytes(URL(shadow.uri.toString()).readBytes()) }
        request.setDestinationUri(Uri.fromFile(file))
        shadow.status = DownloadManager.STATUS_SUCCESSFUL
        complete(id)
        return file
    }

    private fun status(dm: DownloadManager, id: Long, status: Int) {
        // Sets the status that the shadow DownloadManager reports for download id.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(id)).status = status
    }

    /**
     * The broadcast DownloadManager sends when a download ends, carrying its id as the extra.
     */
    private fun complete(id: Long) =
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
}
