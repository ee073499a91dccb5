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

@AndroidEntryPoint
class LiveKitCallActivity : ComponentActivity() {

    @Inject lateinit var callRepository: CallRepository
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var syncManager: SyncManager

    private lateinit var audioManager: AudioManager

    companion object {
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_MODE = "mode"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_CHAT_NAME = "chat_name"
        const val EXTRA_IS_OUTGOING = "is_outgoing"
        const val EXTRA_CALL_ID = "call_id"

        fun start(context: android.content.Context, roomId: String, mode: String, groupId: String, chatName: String, isOutgoing: Boolean = false, callId: String = "") {
            context.startActivity(
                Intent(context, LiveKitCallActivity::class.java).apply {
                    // Needed because the context may not be an Activity, and starting an activity
                    // from a non-Activity context without this flag throws.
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
            // These calls exist only from API 27; on older devices the screen is neither shown
            // over the lockscreen nor turned on.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Missing extras fall back to empty strings, and a missing mode falls back to "video".
        val roomId = intent.getStringExtra(EXTRA_ROOM_ID) ?: ""
        val mode = intent.getStringExtra(EXTRA_MODE) ?: "video"
        val groupId = intent.getStringExtra(EXTRA_GROUP_ID) ?: ""
        val chatName = intent.getStringExtra(EXTRA_CHAT_NAME) ?: ""
        val isOutgoing = intent.getBooleanExtra(EXTRA_IS_OUTGOING, false)
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""

        // Configure AudioManager for voice call
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        viewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                // ViewModelProvider calls this only when no LiveKitCallViewModel is cached for
                // this activity, so on a configuration change the existing instance is reused and
                // the extras are not read again. modelClass is ignored, so the cast only holds for
                // LiveKitCallViewModel.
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
                val uiState by viewModel.uiState.collectAsState()

                // Keyed on callState so the check reruns only when the state changes, and the
                // activity finishes once the call reaches Ended.
                LaunchedEffect(uiState.callState) {
                    if (uiState.callState is CallState.Ended) {
                        finish()
                    }
                }

                CallScreen(
                    uiState = uiState,
                    room = viewModel.room,
                    onToggleMic = viewModel::toggleMic,
                    onToggleCam = viewModel::toggleCam,
                    onFlipCamera = viewModel::flipCamera,
                    onEndCall = viewModel::endCall,
                    onToggleAudioOutput = viewModel::cycleAudioOutput,
                )
            }
        }
    }

    override fun onDestroy() {
        // Restores the audio settings changed for the call; this also runs when the activity is
        // recreated, and onCreate then sets communication mode again.
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
        super.onDestroy()
    }
}
