/*
 * Runs a LiveKit call screen. A caller launches it through start() with intent extras, onCreate
 * reads them back and builds LiveKitCallViewModel through a hand-written factory, and Compose
 * renders the view model's uiState flow. CallScreen chooses a layout from the call state.
 * ParticipantTile and ParticipantVideoView attach camera tracks to SurfaceViewRenderers, and
 * CallControls sends button taps back to view model methods. The activity owns the device audio
 * mode: it switches to communication mode in onCreate, restores normal mode in onDestroy, and
 * finishes itself once the state becomes Ended.
 */
package com.priveno.chat.ui.call

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.sync.SyncManager
import com.priveno.chat.ui.theme.PrivenoTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.SurfaceViewRenderer

@AndroidEntryPoint(ComponentActivity::class)
class LiveKitCallActivity : Hilt_LiveKitCallActivity() {

    /**
     * These three repositories are not used by the activity itself; they are only handed to the
     * LiveKitCallViewModel constructor.
     */
    @Inject lateinit var callRepository: CallRepository
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var syncManager: SyncManager

    /**
     * Assigned in onCreate and read again in onDestroy to undo the audio mode change.
     */
    private lateinit var audioManager: AudioManager

    /**
     * These keys are written by start() and read back in onCreate, so the two sides must use the
     * same constants.
     */
    companion object {
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_MODE = "mode"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_CHAT_NAME = "chat_name"
        const val EXTRA_IS_OUTGOING = "is_outgoing"
        const val EXTRA_CALL_ID = "call_id"

        /**
         * callId defaults to an empty string, which matches the fallback onCreate uses when the
         * extra is absent, so both paths give the view model the same value.
         */
        fun start(context: Context, roomId: String, mode: String, groupId: String, chatName: String, isOutgoing: Boolean = false, callId: String = "") {
            context.startActivity(
                Intent(context, LiveKitCallActivity::class.java).apply {
                    // NEW_TASK is required when context is not an Activity, such as a service or
                    // the application, which lets incoming-call code open this screen.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra(EXTRA_ROOM_ID, roomId)
                    putExtra(EXTRA_MODE, mode)
                    putExtra(EXTRA_GROUP_ID, groupId)
                    putExtra(EXTRA_CHAT_NAME, chatName)
                    putExtra(EXTRA_IS_OUTGOING, isOutgoing)
                    putExtra(EXTRA_CALL_ID, callId)
                },
            )
        }
    }

    private lateinit var viewModel: LiveKitCallViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show over lockscreen and turn screen on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Missing extras fall back to defaults: room, group, chat name and call id become "", mode
        // becomes "video", and isOutgoing becomes false.
        val roomId = intent.getStringExtra(EXTRA_ROOM_ID) ?: ""
        val mode = intent.getStringExtra(EXTRA_MODE) ?: "video"
        val groupId = intent.getStringExtra(EXTRA_GROUP_ID) ?: ""
        val chatName = intent.getStringExtra(EXTRA_CHAT_NAME) ?: ""
        val isOutgoing = intent.getBooleanExtra(EXTRA_IS_OUTGOING, false)
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""

        // Configure AudioManager for voice call
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // MODE_IN_COMMUNICATION gives VoIP-style audio routing and processing for the whole call;
        // onDestroy sets it back.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        // ViewModelProvider reuses an existing instance from this activity's store, so the factory
        // runs only when none exists yet. After a configuration change, the model built from the
        // first intent is kept.
        viewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds a LiveKitCallViewModel; the
                // unchecked cast only holds because it is requested with that class below.
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return LiveKitCallViewModel(
                        application, callRepository, authRepository, syncManager,
                        roomId, mode, groupId, chatName, isOutgoing, callId,
                    ) as T
                }
            },
        )[LiveKitCallViewModel::class.java]

        setContent {
            PrivenoTheme {
                // collectAsState subscribes to the StateFlow and recomposes this block whenever a
                // new CallUiState is emitted.
                val uiState by viewModel.uiState.collectAsState()

                // The effect is keyed on callState, so it restarts only when that value changes,
                // and it closes the activity as soon as the state becomes Ended.
                LaunchedEffect(uiState.callState) {
                    if (uiState.callState is CallState.Ended) {
                        finish()
                    }
                }

                CallScreen(
                    state = uiState,
                    room = viewModel.room,
                    onToggleMic = viewModel::toggleMic,
                    onToggleCamera = viewModel::toggleCam,
                    onFlipCamera = viewModel::flipCamera,
                    onEndCall = viewModel::endCall,
                    onToggleAudioOutput = viewModel::cycleAudioOutput,
                )
            }
        }
    }

    /**
     * Restores normal audio mode and turns the speakerphone off before the activity goes away, so
     * routing chosen during the call does not carry over to other apps.
     */
    override fun onDestroy() {
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
        super.onDestroy()
    }
}

/**
 * Stacks the content chosen by callState under a chat-name header at the top-left and the control
 * row at the bottom, all inside one full-screen dark Box.
 */
@Composable
fun CallScreen(
    state: CallUiState,
    room: io.livekit.android.room.Room,
    onToggleMic: () -> Unit,
    onToggleCamera: () -> Unit,
    onFlipCamera: () -> Unit,
    onEndCall: () -> Unit,
    onToggleAudioOutput: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D)),
    ) {
        // Binding callState to cs lets the Active branch smart-cast and read participants
        // directly.
        when (val cs = state.callState) {
            is CallState.Connecting -> {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    CircularProgressIndicator(color = Color.White)
                    // For an outgoing call, "Calling <name>…" is shown while connecting; otherwise
                    // the text is just "Connecting…".
                    Text(
                        if (state.isOutgoing) "Calling ${state.chatName}…" else "Connecting…",
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
            is CallState.Active -> {
                // An Active call with no remote participants yet shows only waiting text with the
                // chat name.
                if (cs.participants.isEmpty()) {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            if (state.isOutgoing) "Calling…" else "Waiting for others…",
                            color = Color(0xFF9E9E9E), fontSize = 16.sp,
                        )
                        Text(state.chatName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    // True when at least one remote participant has a CAMERA publication whose
                    // track is non-null. An unpublished camera or a publication without a track
                    // both count as no video.
                    val hasRemoteVideo = cs.participants.any {
                        it.getTrackPublication(Track.Source.CAMERA)?.track != null
                    }
                    // When no video is visible from either side, a centred name-and-"Connected"
                    // layout replaces the grid. The 120dp bottom padding keeps it clear of the
                    // controls.
                    if (!hasRemoteVideo && !state.camEnabled) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(bottom = 120.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(state.chatName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                            Text("Connected", color = Color(0xFF9E9E9E), fontSize = 15.sp)
                        }
                    } else {
                        // With one participant the grid has a single full-width column. With three
                        // participants it uses two columns, giving two rows with the last row
                        // half-filled.
                        val columns = if (cs.participants.size == 1) 1 else 2
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = 120.dp),
                        ) {
                            // Keying items by participant sid lets Compose keep each tile, and its
                            // renderer, attached to the same participant when the list changes
                            // order or size.
                            items(cs.participants, key = { it.sid.toString() }) { participant ->
                                ParticipantTile(participant, room)
                            }
                        }
                    }
                }
                // The local camera preview is drawn as a small mirrored overlay at the top-right,
                // above whichever layout was chosen, whenever the camera is enabled.
                if (state.camEnabled) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(12.dp)
                            .size(90.dp, 120.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF1A1A1A)),
                    ) {
                        ParticipantVideoView(
                            participant = room.localParticipant,
                            room = room,
                            modifier = Modifier.fillMaxSize(),
                            mirror = true,
                        )
                    }
                }
            }
            is CallState.Ended -> Unit
        }

        // Call header (chat name)
        Text(
            text = state.chatName,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // Controls
        CallControls(
            micEnabled = state.micEnabled,
            camEnabled = state.camEnabled,
            audioOutput = state.audioOutput,
            onToggleMic = onToggleMic,
            onToggleCamera = onToggleCamera,
            onFlipCamera = onFlipCamera,
            onEndCall = onEndCall,
            onToggleAudioOutput = onToggleAudioOutput,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Draws one remote participant as a fixed 220dp-high tile, with the video filling it and a name
 * label at the bottom-left.
 */
@Composable
fun ParticipantTile(
    participant: io.livekit.android.room.participant.RemoteParticipant,
    room: io.livekit.android.room.Room,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .padding(4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF1A1A1A)),
        contentAlignment = Alignment.Center,
    ) {
        ParticipantVideoView(participant = participant, room = room, modifier = Modifier.fillMaxSize())
        // The label falls back in order: the name if it is non-blank, then the identity value,
        // then an empty string. For example, a name of "  " shows the identity instead.
        Text(
            text = participant.name?.takeIf { it.isNotBlank() } ?: participant.identity?.value ?: "",
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
                .background(Color(0x88000000), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/**
 * Shows a participant's camera track in a SurfaceViewRenderer, or a grey box when no video track
 * is found.
 */
@Composable
private fun ParticipantVideoView(
    participant: io.livekit.android.room.participant.Participant,
    room: io.livekit.android.room.Room,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
) {
    // The track lookup is remembered per participant sid, so it runs again only when the sid
    // changes and not on ordinary recompositions.
    val track = remember(participant.sid) {
        participant.getTrackPublication(Track.Source.CAMERA)?.track
            as? VideoTrack
    }
    // A null result, from no CAMERA publication or a track that is not a VideoTrack, draws the
    // placeholder box below.
    if (track != null) {
        // The factory runs once per view instance, and the onRelease below detaches the renderer
        // from the track and frees it when the view leaves composition.
        AndroidView(
            factory = { ctx ->
                SurfaceViewRenderer(ctx).also { renderer ->
                    room.initVideoRenderer(renderer)
                    // Mirroring is applied only when the renderer is created. The local preview
                    // passes true so the user sees themselves as in a mirror.
                    renderer.setMirror(mirror)
                    // addRenderer must come after initVideoRenderer so that frames reach a
                    // renderer that is already initialised.
                    track.addRenderer(renderer)
                }
            },
            modifier = modifier,
            onRelease = { renderer ->
                track.removeRenderer(renderer)
                renderer.release()
            },
        )
    } else {
        Box(modifier = modifier.background(Color(0xFF2A2A2A)))
    }
}

/**
 * Lays out the call controls evenly across the bottom: mic, camera, audio output, flip camera and
 * end call. Each tap invokes the callback passed in from the activity.
 */
@Composable
private fun CallControls(
    micEnabled: Boolean,
    camEnabled: Boolean,
    audioOutput: AudioOutput,
    onToggleMic: () -> Unit,
    onToggleCamera: () -> Unit,
    onFlipCamera: () -> Unit,
    onEndCall: () -> Unit,
    onToggleAudioOutput: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Off states, mic muted or camera off, switch to the "off" icon, a different label and a
        // light red tint so they stand out from the white active buttons.
        CtrlButton(onToggleMic, if (micEnabled) Icons.Filled.Mic else Icons.Filled.MicOff, if (micEnabled) "Mic" else "Muted",
            if (micEnabled) Color.White else Color(0xFFEF9A9A))
        CtrlButton(onToggleCamera, if (camEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff, if (camEnabled) "Camera" else "No cam",
            if (camEnabled) Color.White else Color(0xFFEF9A9A))
        // The icon and the label are both exhaustive whens over AudioOutput with no else branch,
        // so a new enum value fails to compile until both are extended.
        val outputIcon = when (audioOutput) {
            AudioOutput.EARPIECE -> Icons.Filled.Phone
            AudioOutput.SPEAKER -> Icons.Filled.VolumeUp
            AudioOutput.BLUETOOTH -> Icons.Filled.Bluetooth
        }
        val outputLabel = when (audioOutput) {
            AudioOutput.EARPIECE -> "Earpiece"
            AudioOutput.SPEAKER -> "Speaker"
            AudioOutput.BLUETOOTH -> "Bluetooth"
        }
        // Only BLUETOOTH gets the blue tint; earpiece and speaker stay white.
        CtrlButton(onToggleAudioOutput, outputIcon, outputLabel,
            if (audioOutput == AudioOutput.BLUETOOTH) Color(0xFF64B5F6) else Color.White)
        CtrlButton(onFlipCamera, Icons.Filled.Cameraswitch, "Flip", Color.White)
        // End call
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The end button is built inline rather than with CtrlButton so it can be larger (64dp
            // against 52dp) and red.
            IconButton(
                onClick = onEndCall,
                modifier = Modifier
                    .size(64.dp)
                    .background(Color(0xFFD32F2F), CircleShape),
            ) {
                Icon(Icons.Filled.Phone, contentDescription = "End call", tint = Color.White,
                    modifier = Modifier.size(28.dp))
            }
            Spacer(Modifier.height(4.dp))
            Text("End", color = Color.White, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The label serves both as the icon's accessibility description and as the visible caption under
 * the 52dp circular button.
 */
@Composable
private fun CtrlButton(
    onClick: () -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    tint: Color,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(52.dp)
                .background(Color(0xFF2A2A2A), CircleShape),
        ) {
            Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(26.dp))
        }
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}
