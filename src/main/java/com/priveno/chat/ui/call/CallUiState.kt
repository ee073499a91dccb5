package com.priveno.chat.ui.call

import io.livekit.android.room.participant.RemoteParticipant

data class CallUiState(
    val chatName: String = "",
    val isOutgoing: Boolean = false,
    val callState: CallState = CallState.Connecting,
    // The view model turns the mic on when it connects without writing this, so it starts on.
    val micEnabled: Boolean = true,
    val camEnabled: Boolean = false,
    val audioOutput: AudioOutput = AudioOutput.EARPIECE,
    val bluetoothOutput: Boolean = false,
)

sealed class CallState {
    data object Connecting : CallState()
    data class Active(val participants: List<RemoteParticipant>) : CallState()
    data object Ended : CallState()
}

enum class AudioOutput { EARPIECE, SPEAKER, BLUETOOTH }
