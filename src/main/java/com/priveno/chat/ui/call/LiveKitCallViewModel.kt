/*
 * Runs one LiveKit voice or video call screen and publishes everything the screen shows through a
 * single CallUiState flow. On creation it picks an audio route, fetches a token, joins the room,
 * turns on the mic (and the camera for video calls), and starts a ringback for an outgoing call.
 * Room events, Bluetooth device changes and three watchers (the active-calls map, a backend state
 * poll every 4 s and a room-activity poll every 5 s) then update participants or end the call.
 * endCall treats a cancelled pollJob as "already ending", so repeat calls return early. onCleared
 * resets the audio route and releases the device callback and the room.
 */
package com.priveno.chat.ui.call

import android.app.Application
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.sync.SyncManager
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveKitCallViewModel(
    application: Application,
    private val callRepository: CallRepository,
    private val authRepository: AuthRepository,
    private val syncManager: SyncManager,
    private val roomId: String,
    private val mode: String,
    private val groupId: String,
    chatName: String,
    private val isOutgoing: Boolean,
    private val callId: String = "",
) : AndroidViewModel(application) {

    /**
     * Every method changes the state through update and copy, so fields set by other methods are
     * kept.
     */
    private val _uiState = MutableStateFlow(CallUiState(chatName = chatName, isOutgoing = isOutgoing))
    val uiState: StateFlow<CallUiState> = _uiState.asStateFlow()

    /**
     * The room is created eagerly and owned by this view model; onCleared disconnects and releases
     * it.
     */
    val room: Room = LiveKit.create(application)

    /**
     * Set once any remote participant has been seen and never reset, so after that an empty room
     * ends the call.
     */
    private var hadRemoteParticipants = false
    private var ringbackGenerator: ToneGenerator? = null
    private val audioManager =
        application.getSystemService(AudioManager::class.java)

    /**
     * Registered in connect with a main-looper handler and unregistered in onCleared.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            if (addedDevices.any { it.isBluetooth() }) {
                _uiState.update { it.copy(bluetoothOutput = true) }
                // If user had Earpiece selected, auto-switch to Bluetooth when device connects
                if (_uiState.value.audioOutput == AudioOutput.EARPIECE) {
                    applyAudioOutput(AudioOutput.BLUETOOTH)
                }
            }
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (removedDevices.any { it.isBluetooth() }) {
                // A second headset may still be connected, so all outputs are checked again rather
                // than assuming none remain.
                val still = hasBluetoothOutput()
                _uiState.update { it.copy(bluetoothOutput = still) }
                if (_uiState.value.audioOutput == AudioOutput.BLUETOOTH && !still) {
                    applyAudioOutput(AudioOutput.EARPIECE)
                }
            }
        }
        private fun AudioDeviceInfo.isBluetooth() =
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
    }

    /**
     * An already-finished placeholder keeps pollJob non-null until connect assigns the room poll.
     */
    private var pollJob: Job = viewModelScope.launch {}

    init { connect() }

    private fun connect() {
        viewModelScope.launch {
            try {
                // With no signed-in user, the call ends before any audio routing or network work.
                val userId = authRepository.getCurrentUserId().first() ?: run {
                    _uiState.update { it.copy(callState = CallState.Ended) }
                    return@launch
                }

                val isVideo = mode == "video"
                val bluetooth = hasBluetoothOutput()
                // Example: a video call uses the speaker even with a headset; an audio call with a
                // Bluetooth headset uses Bluetooth; otherwise the earpiece.
                val initialOutput = when {
                    isVideo     -> AudioOutput.SPEAKER
                    bluetooth   -> AudioOutput.BLUETOOTH
                    else        -> AudioOutput.EARPIECE
                }
                applyAudioOutput(initialOutput)
                _uiState.update { it.copy(bluetoothOutput = bluetooth) }
                audioManager.registerAudioDeviceCallback(
                    audioDeviceCallback,
                    Handler(Looper.getMainLooper()),
                )

                // Get LiveKit token from backend
                val tokenResponse = callRepository.getToken(roomId, userId)

                // Connect to LiveKit room
                room.connect(tokenResponse.url, tokenResponse.token)

                // Observe room events
                launch {
                    // collect suspends for as long as the scope lives, so it runs in its own child
                    // coroutine; inline, the steps after it would never run.
                    room.events.collect { event ->
                        when (event) {
                            is RoomEvent.ParticipantConnected -> refreshParticipants()
                            is RoomEvent.ParticipantDisconnected -> refreshParticipants()
                            is RoomEvent.Disconnected -> {
                                stopRingback()
                                _uiState.update { it.copy(callState = CallState.Ended) }
                            }
                            else -> {}
                        }
                    }
                }

                // Enable mic (and camera for video calls)
                room.localParticipant.setMicrophoneEnabled(true)
                // A camera failure is swallowed so the call continues as audio-only, with
                // camEnabled false.
                val camOn = isVideo && runCatching { room.localParticipant.setCameraEnabled(true) }.isSuccess
                _uiState.update { it.copy(camEnabled = camOn) }

                // Refresh existing participants
                refreshParticipants()

                // Start ringback only for caller while waiting for first participant
                if (isOutgoing && room.remoteParticipants.isEmpty()) startRingback()

                // End the call once it has been listed among the active calls and is no longer
                // (a fresh outgoing call may not be listed yet)
                launch {
                    // Example: emissions without groupId do nothing; once groupId appears, listed
                    // becomes true; the next emission without it calls endCall.
                    var listed = false
                    syncManager.activeCalls.collect { calls ->
                        if (calls.containsKey(groupId)) listed = true else if (listed) endCall()
                    }
                }

                // Periodic backend poll: end the call once the backend reports it ended
                launch {
                    while (true) {
                        delay(4_000L)
                        // A null poll result skips this round and the loop tries again after the
                        // next delay.
                        val state = callRepository.pollCallState(groupId)
                            ?.optString("state") ?: continue
                        // The loop stops after endCall, so this poll ends the call at most once.
                        if (state == "ended" || state == "none") {
                            endCall()
                            break
                        }
                    }
                }

                // LiveKit poll: end the call once the room is no longer active
                pollJob = launch {
                    while (true) {
                        delay(5_000L)
                        if (!callRepository.isRoomActive(roomId)) { endCall(); break }
                    }
                }

            } catch (e: Exception) {
                stopRingback()
                _uiState.update { it.copy(callState = CallState.Ended) }
            }
        }
    }

    private fun refreshParticipants() {
        // Runs on each participant join or leave event and once right after connect.
        val remote = room.remoteParticipants.values.toList()
        if (remote.isNotEmpty()) { stopRingback(); hadRemoteParticipants = true }
        // Auto-end if someone joined and then all left
        if (hadRemoteParticipants && remote.isEmpty()) { endCall(); return }
        _uiState.update { it.copy(callState = CallState.Active(remote)) }
    }

    private fun startRingback() {
        runCatching {
            // Volume 80 on ToneGenerator's 0–100 scale; the generator is kept so stopRingback can
            // stop and release it, and a constructor failure just leaves the call silent.
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).also { ringbackGenerator = it }
                .startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
    }

    /**
     * Can run repeatedly: with no generator the calls are skipped and the field stays null.
     */
    private fun stopRingback() {
        runCatching {
            ringbackGenerator?.stopTone()
            ringbackGenerator?.release()
        }
        ringbackGenerator = null
    }

    // ── Audio routing ──────────────────────────────────────────────────────────

    private fun hasBluetoothOutput(): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        }

    /**
     * Each route first clears the flags the other routes set, then the choice is recorded in the
     * state.
     */
    private fun applyAudioOutput(output: AudioOutput) {
        when (output) {
            AudioOutput.EARPIECE  -> { audioManager.stopBluetoothSco(); audioManager.isBluetoothScoOn = false; audioManager.isSpeakerphoneOn = false }
            AudioOutput.SPEAKER   -> { audioManager.stopBluetoothSco(); audioManager.isBluetoothScoOn = false; audioManager.isSpeakerphoneOn = true }
            AudioOutput.BLUETOOTH -> { audioManager.isSpeakerphoneOn = false; audioManager.startBluetoothSco(); audioManager.isBluetoothScoOn = true }
        }
        _uiState.update { it.copy(audioOutput = output) }
    }

    /**
     * Order: earpiece goes to speaker; speaker goes to Bluetooth if a device is present, otherwise
     * back to earpiece; Bluetooth goes to earpiece.
     */
    fun cycleAudioOutput() {
        val bt = hasBluetoothOutput()
        // The device list is re-read first, so a headset connected since the last check is
        // offered.
        _uiState.update { it.copy(bluetoothOutput = bt) }
        val next = when (_uiState.value.audioOutput) {
            AudioOutput.EARPIECE  -> AudioOutput.SPEAKER
            AudioOutput.SPEAKER   -> if (bt) AudioOutput.BLUETOOTH else AudioOutput.EARPIECE
            AudioOutput.BLUETOOTH -> AudioOutput.EARPIECE
        }
        applyAudioOutput(next)
    }

    // ── Controls ───────────────────────────────────────────────────────────────

    fun toggleMic() {
        // The state flips at once, before the asynchronous call.
        val wantOn = !_uiState.value.micEnabled
        _uiState.update { it.copy(micEnabled = wantOn) }
        viewModelScope.launch { room.localParticipant.setMicrophoneEnabled(wantOn) }
    }

    fun toggleCam() {
        val wantOn = !_uiState.value.camEnabled
        _uiState.update { it.copy(camEnabled = wantOn) }
        // If enabling or disabling the camera throws, the flag is set back to its previous value.
        viewModelScope.launch {
            val ok = runCatching { room.localParticipant.setCameraEnabled(wantOn) }.isSuccess
            if (!ok) _uiState.update { it.copy(camEnabled = !wantOn) }
        }
    }

    /**
     * Does nothing when no camera track is published, as in an audio call.
     */
    fun flipCamera() {
        viewModelScope.launch {
            (room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track
                as? LocalVideoTrack)?.switchCamera()
        }
    }

    // ── End call ───────────────────────────────────────────────────────────────

    fun endCall() {
        // A cancelled room poll means the call is already being ended.
        if (pollJob.isCancelled) return
        pollJob.cancel()
        stopRingback()
        // Removing the entry makes the active-calls watcher see groupId gone and call endCall
        // again, which the pollJob check turns away.
        syncManager.removeActiveCall(groupId)
        viewModelScope.launch {
            // The server is told before leaving the room: leaving ends the screen (Disconnected).
            callRepository.endCall(callId, groupId)
            room.disconnect()
            // Ended is set only after the disconnect call returns.
            _uiState.update { it.copy(callState = CallState.Ended) }
        }
    }

    override fun onCleared() {
        pollJob.cancel()
        stopRingback()
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        // The Bluetooth SCO link and the speakerphone are released with the call.
        applyAudioOutput(AudioOutput.EARPIECE)
        room.disconnect()
        // release follows disconnect, so the room has left before its resources are freed.
        room.release()
    }
}
