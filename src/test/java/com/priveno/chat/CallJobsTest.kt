package com.priveno.chat

import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.priveno.chat.data.db.entity.ChatEntity
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.fcm.FCMService
import com.priveno.chat.notifications.DeclineCallReceiver
import com.priveno.chat.notifications.DeclineCallReceiver_GeneratedInjector
import com.priveno.chat.ui.call.IncomingCallActivity
import com.priveno.chat.ui.call.LiveKitCallActivity
import com.priveno.chat.ui.call.LiveKitCallViewModel
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder

/**
 * Calls against the stand-in server: the app's user calls Peer from a chat's call buttons
 * and is called by Peer, who takes part with the app's own CallRepository and the LiveKit stand-in;
 * then the end-of-call rules of LiveKitCallViewModel.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: PrivenoApp = ApplicationProvider.getApplicationContext()
    private val opened = mutableListOf<ActivityController<*>>()
    private lateinit var me: Peer
    private lateinit var peer: Peer
    private lateinit var dm: ChatEntity
    private lateinit var main: ActivityController<MainActivity>

    @Before fun dmWithPeer() = runBlocking {
        StandIns.server
        me = Peer().signUp()
        peer = Peer().signUp()
        dm = peer.chats.createDirectChat(me.email).getOrThrow()
    }

    @After fun close() = opened.reversed().forEach { runCatching { it.close() } }

    @Test fun placeAudioAndVideoCalls() {
        val group = runBlocking { peer.chats.createChat(listOf(me.email, "third-${UUID.randomUUID()}@example.org")).getOrThrow() }
        signIn()

        // Audio in the DM: mic, camera, flip and audio output as the other side sees them; the app hangs up.
        val (audio, audioRoom) = place(dm.id, "Appel audio", "audio")
        val seen = audioRoom.remoteParticipants.values.single()
        compose.onNodeWithContentDescription("Mic").performClick()
        compose.waitFor(hasContentDescription("Muted"))
        compose.eventually { seen.getTrackPublication(Track.Source.MICROPHONE) == null }
        compose.onNodeWithContentDescription("No cam").performClick()
        compose.eventually { seen.getTrackPublication(Track.Source.CAMERA) != null }
        compose.onNodeWithContentDescription("Flip").performClick()
        compose.eventually { (seen.getTrackPublication(Track.Source.CAMERA)?.track as LocalVideoTrack).options.position == CameraPosition.BACK }
        compose.onNodeWithContentDescription("Earpiece").performClick()
        compose.waitFor(hasContentDescription("Speaker"))
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        compose.onNodeWithContentDescription("End call").performClick()
        compose.eventually { audio.get().isFinishing && audioRoom.remoteParticipants.isEmpty() && state(dm.id) == "ended" }
        audio.close()

        // Video in the group: camera on, on the speaker; Peer hangs up and the call ends for the app too.
        val (video, videoRoom) = place(group.id, "Appel vidéo", "video")
        compose.waitFor(hasContentDescription("Speaker"))
        // A headset comes: the next tap moves the call to it, over a Bluetooth SCO link released when the call is closed.
        val audioManager = app.getSystemService(AudioManager::class.java)
        shadowOf(audioManager).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), true)
        compose.onNodeWithContentDescription("Speaker").performClick()
        compose.waitFor(hasContentDescription("Bluetooth"))
        assertTrue(audioManager.isBluetoothScoOn)
        assertNotNull(videoRoom.remoteParticipants.values.single().getTrackPublication(Track.Source.CAMERA))
        runBlocking { peer.calls.endCall(peer.calls.getAllActiveCalls().getValue(group.id).callId, group.id) }
        videoRoom.disconnect()
        compose.eventually { video.get().isFinishing && state(group.id) == "ended" }
        video.close()
        assertFalse(audioManager.isBluetoothScoOn)
    }

    @Test fun incomingCallOnScreenAccepted() {
        signIn()
        val roomId = CallRepository.groupRoomId(dm.id)
        val callId = runBlocking { peer.calls.startCall(dm.id, peer.email, roomId, "video") }!!
        val peerRoom = join(peer, roomId)
        main.pause().resume()
        val incoming = open(IncomingCallActivity::class.java, compose.nextStartedActivity(IncomingCallActivity::class.java))
        compose.waitFor(hasText("Incoming video call"))
        compose.waitFor(hasText(peer.email))
        assertNotNull(callNotification()!!.fullScreenIntent)
        compose.onNodeWithContentDescription("Accept").performClick()
        val launch = compose.nextStartedActivity(LiveKitCallActivity::class.java)
        assertEquals(callId, launch.getStringExtra(LiveKitCallActivity.EXTRA_CALL_ID))
        assertTrue(incoming.get().isFinishing)
        compose.eventually { state(dm.id) == "active" && callNotification() == null }
        val call = open(LiveKitCallActivity::class.java, launch).get().vm()
        compose.eventually { call.room.remoteParticipants.keys.any { it.value == peer.email } && peerRoom.remoteParticipants.keys.any { it.value == me.email } }

        // Ended, then a second call in the same chat: announced once, and not again on the next resume.
        runBlocking { peer.calls.endCall(callId, dm.id) }
        compose.eventually { state(dm.id) == "ended" }
        Thread.sleep(1_000) // calls are told apart by chat and start time, which the server keeps in seconds
        val second = runBlocking { peer.calls.startCall(dm.id, peer.email, roomId, "audio") }
        main.pause().resume()
        compose.nextStartedActivity(IncomingCallActivity::class.java)
        main.pause().resume()
        compose.runFor(3_000)
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == IncomingCallActivity::class.java.name })

        // In the chat, the answer button of the ringing call answers it.
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("open_chat_id", dm.id))
        compose.waitFor(hasContentDescription("Répondre"))
        compose.onNodeWithContentDescription("Répondre").performClick()
        assertEquals(second, compose.nextStartedActivity(LiveKitCallActivity::class.java).getStringExtra(LiveKitCallActivity.EXTRA_CALL_ID))
        assertEquals("ringing", state(dm.id))
    }

    @Test fun incomingCallNotificationAcceptMissedAndDecline() {
        signIn()
        main.close()
        val fcm = Robolectric.buildService(FCMService::class.java).create().get()
        val token = Tasks.await(FirebaseMessaging.getInstance().token)
        fcm.onNewToken(token)
        // The stand-in's token outlives a test's app, so pushes queued for earlier tests' users are left out.
        fun pushes() = StandIns.server.takePushes(token).filter { it["groupId"] == dm.id }.forEach { fcm.onMessageReceived(RemoteMessage(bundleOf(*it.toList().toTypedArray()))) }
        fun ring() = runBlocking { peer.calls.startCall(dm.id, peer.email, CallRepository.groupRoomId(dm.id), "audio") }!!.also { pushes() }

        // Accepted from the full-screen notification's answer action
        val first = ring()
        callAction(Notification.EXTRA_ANSWER_INTENT).send()
        open(IncomingCallActivity::class.java, compose.nextStartedActivity { it.getBooleanExtra("auto_answer", false) })
        assertEquals(first, compose.nextStartedActivity(LiveKitCallActivity::class.java).getStringExtra(LiveKitCallActivity.EXTRA_CALL_ID))
        compose.eventually { state(dm.id) == "active" }
        runBlocking { peer.calls.endCall(first, dm.id) }
        pushes()

        // Unanswered, then cancelled by the caller: a missed-call notice
        val second = ring()
        assertNotNull(callNotification())
        runBlocking { peer.fcm.notifyGroupCallCancelled(dm.id, peer.email, second) }
        pushes()
        assertNull(callNotification())
        assertTrue(notifications().any { it.channelId == "missed_calls" && "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}".startsWith("Missed call") })

        // Declined from the notification: the call ends for the caller
        ring()
        callAction(Notification.EXTRA_DECLINE_INTENT).send()
        compose.eventually { state(dm.id) == "ended" && callNotification() == null }
    }

    @Test fun outgoingCallEndsOnceAndNotBeforeListed() {
        val peerToken = "peer-${UUID.randomUUID()}"
        runBlocking { peer.fcm.saveToken(peer.email, peerToken) }
        signIn()
        val parts = DeclineCallReceiver().also { (app.generatedComponent() as DeclineCallReceiver_GeneratedInjector).injectDeclineCallReceiver(it) }
        val roomId = CallRepository.groupRoomId(dm.id)
        val callId = runBlocking { parts.callRepository.startCall(dm.id, me.email, roomId, "audio") }!!
        LiveKitCallActivity.start(app, roomId, "audio", dm.id, peer.email, isOutgoing = true, callId = callId)
        val call = open(LiveKitCallActivity::class.java, compose.nextStartedActivity(LiveKitCallActivity::class.java))

        // Not yet listed by the sync, still ringing on the server: the call stays up through its polls.
        compose.runFor(10_000)
        assertFalse(call.get().isFinishing)
        assertFalse(StandIns.server.takePushes(peerToken).any { it["type"] == "call_end" })

        // Listed, then declined: the sync, the server poll and the room poll all see it gone; it ends once.
        runBlocking { parts.syncManager.syncCalls() }
        runBlocking { peer.calls.declineCall(callId, dm.id) }
        runBlocking { parts.syncManager.syncCalls() }
        compose.eventually { call.get().isFinishing }
        compose.runFor(10_000)
        assertEquals(1, StandIns.server.takePushes(peerToken).count { it["type"] == "call_end" && it["from"] == me.email })
    }

    private fun signIn() { main = compose.startSignedIn(me).also { opened += it } }

    /** Opens the chat, taps its call button and lets Peer join the call it rings; returns the call screen and Peer's room. */
    private fun place(chatId: String, button: String, mode: String): Pair<ActivityController<LiveKitCallActivity>, Room> {
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("open_chat_id", chatId))
        compose.waitFor(hasContentDescription(button))
        compose.onNodeWithContentDescription(button).performClick()
        val call = open(LiveKitCallActivity::class.java, compose.nextStartedActivity(LiveKitCallActivity::class.java))
        compose.waitFor(hasText("Calling", substring = true))
        val listed = runBlocking { peer.calls.getAllActiveCalls() }.getValue(chatId)
        assertEquals(mode, listed.mode)
        val room = join(peer, listed.roomId)
        compose.eventually { call.get().vm().room.remoteParticipants.keys.any { it.value == peer.email } }
        return call to room
    }

    private fun join(who: Peer, roomId: String): Room = LiveKit.create(app).also { room ->
        runBlocking { who.calls.getToken(roomId, who.email).let { room.connect(it.url, it.token) } }
    }

    /** Starts what the platform would start for [intent]; incoming calls come with the screen locked. */
    private fun <T : android.app.Activity> open(cls: Class<T>, intent: Intent): ActivityController<T> {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return Robolectric.buildActivity(cls, intent).setup().also { opened += it }
    }

    private fun LiveKitCallActivity.vm() = ViewModelProvider(this)[LiveKitCallViewModel::class.java]

    private fun state(groupId: String) = runBlocking { peer.calls.pollCallState(groupId)!!.optString("state") }

    private fun callNotification() = notifications().firstOrNull { it.channelId == "calls" }

    @Suppress("DEPRECATION")
    private fun callAction(key: String) = callNotification()!!.extras.getParcelable<PendingIntent>(key)!!
}
