/*
 * Shows a full-screen incoming group call over the lock screen, then either hands off to the call
 * screen or dismisses it. start packs the call details into intent extras, and onCreate reads them
 * back. If the auto-answer flag is set, it answers straight away. Otherwise it starts a ringtone
 * and vibration and shows IncomingCallScreen, whose buttons call answer or decline. Both actions
 * stop the ringing, record the outcome in SyncManager and CallRepository, and finish the activity.
 */
package com.priveno.chat.ui.call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.sync.SyncManager
import com.priveno.chat.notifications.NotificationHelper
import com.priveno.chat.ui.theme.PrivenoTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Irrumpe en pantalla completa sobre lockscreen al llegar una llamada de grupo.
 * Muestra el nombre del grupo, modo (video/audio) y botones
 * Aceptar / Rechazar.
 */
@AndroidEntryPoint(ComponentActivity::class)
class IncomingCallActivity : Hilt_IncomingCallActivity() {

    @Inject lateinit var notificationHelper: NotificationHelper
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var callRepository: CallRepository

    /**
     * Both stay null whenever nothing is ringing, so stopRingtone can run any number of times.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    companion object {
        const val EXTRA_CHAT_NAME   = "chat_name"
        const val EXTRA_GROUP_ID    = "group_id"
        const val EXTRA_MODE        = "mode"
        const val EXTRA_ROOM_ID     = "room_id"
        const val EXTRA_CALLER_EMAIL = "caller_email"
        const val EXTRA_CALL_ID         = "call_id"
        const val EXTRA_AUTO_ANSWER     = "auto_answer"

        /**
         * callId defaults to an empty string when the caller has none, and onCreate passes it
         * through unchanged.
         */
        fun start(
            context: Context,
            chatName: String,
            callerEmail: String,
            roomId: String,
            mode: String,
            groupId: String,
            callId: String = "",
        ) {
            context.startActivity(
                Intent(context, IncomingCallActivity::class.java).apply {
                    // NEW_TASK is needed because context may be a service or receiver rather than
                    // an activity.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    putExtra(EXTRA_CHAT_NAME, chatName)
                    putExtra(EXTRA_CALLER_EMAIL, callerEmail)
                    putExtra(EXTRA_ROOM_ID, roomId)
                    putExtra(EXTRA_MODE, mode)
                    putExtra(EXTRA_GROUP_ID, groupId)
                    putExtra(EXTRA_CALL_ID, callId)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Mostrar sobre lockscreen y encender pantalla
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and later the activity-level methods are used. Older versions fall back to
            // window flags, and only that branch also adds FLAG_KEEP_SCREEN_ON.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Asks the system to drop the keyguard so the call can proceed once the user unlocks. No
        // callback is passed, so the result is ignored.
        getSystemService(KeyguardManager::class.java)
            .requestDismissKeyguard(this, null)

        // Any missing extra becomes an empty string, except the mode, which defaults to "video".
        val groupName  = intent.getStringExtra(EXTRA_CHAT_NAME)   ?: ""
        val callerEmail = intent.getStringExtra(EXTRA_CALLER_EMAIL) ?: ""
        val roomId     = intent.getStringExtra(EXTRA_ROOM_ID)      ?: ""
        val callMode   = intent.getStringExtra(EXTRA_MODE)         ?: "video"
        val groupId    = intent.getStringExtra(EXTRA_GROUP_ID)     ?: ""
        val callId     = intent.getStringExtra(EXTRA_CALL_ID)      ?: ""

        // Si auto-aceptar, tomar la llamada directamente sin mostrar la UI
        if (intent.getBooleanExtra(EXTRA_AUTO_ANSWER, false)) {
            // This path never starts the ringtone or sets content; answer finishes the activity
            // immediately.
            answer(roomId, callMode, groupId, groupName, callId)
            return
        }

        startRingtone()

        setContent {
            PrivenoTheme {
                IncomingCallScreen(
                    groupName   = groupName,
                    callerEmail = callerEmail,
                    mode        = callMode,
                    onAnswer    = { answer(roomId, callMode, groupId, groupName, callId) },
                    onDecline   = { decline(groupId, callId) },
                )
            }
        }
    }

    /**
     * Ringing and the notification are stopped before the state is recorded. The next call screen
     * is launched before this activity finishes.
     */
    private fun answer(roomId: String, callMode: String, groupId: String, groupName: String, callId: String) {
        stopRingtone()
        notificationHelper.cancelCallNotification()
        syncManager.markAnswered(groupId)
        // This scope is not tied to the activity, so acceptCall keeps running after finish().
        CoroutineScope(Dispatchers.IO).launch {
            callRepository.acceptCall(callId, groupId)
        }
        LiveKitCallActivity.start(this, roomId, callMode, groupId, groupName, callId = callId)
        finish()
    }

    private fun decline(groupId: String, callId: String) {
        stopRingtone()
        // Unlike answer, the call notification here is cancelled only after declineCall returns on
        // the IO thread.
        syncManager.markDeclined(groupId)
        CoroutineScope(Dispatchers.IO).launch {
            callRepository.declineCall(callId, groupId)
            notificationHelper.cancelCallNotification()
        }
        finish()
    }

    private fun startRingtone() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
            // Below API 28 the ringtone plays once and does not loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            play()
        }

        // With repeat index 0, the waveform waits 0 ms, vibrates 500 ms and pauses 1000 ms. It
        // repeats that 1.5 s cycle until cancel.
        val pattern = longArrayOf(0, 500, 1_000)
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
    }

    private fun stopRingtone() {
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }

    /**
     * Stops the ringing if the activity is destroyed without answer or decline being pressed.
     */
    override fun onDestroy() {
        stopRingtone()
        super.onDestroy()
    }
}
