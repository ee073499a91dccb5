/*
 * Packs everything toggleVoiceRecording needs into one no-argument callback, so a button can
 * trigger it with a single call.
 */
package com.priveno.chat.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.priveno.chat.util.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The job and the manual-stop flag come in as MutableState holders rather than plain values. Any
 * change made to them during one call is therefore seen by the next call and by every other holder
 * of the same state.
 */
internal class VoiceToggleAction(
    private val context: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceRecordJob: MutableState<Job?>,
    private val voiceManualStop: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: ChatViewModel,
    private val voiceRecorder: VoiceRecorder,
) : () -> Unit {
    override fun invoke() {
        toggleVoiceRecording(
            context = context,
            micPermissionLauncher = micPermissionLauncher,
            voiceRecordJob = voiceRecordJob,
            voiceManualStop = voiceManualStop,
            scope = coroutineScope,
            viewModel = viewModel,
            voiceRecorder = voiceRecorder,
        )
    }
}
