/*
 * Creates the app's notification channels once on construction, then posts and cancels
 * notifications for chat messages, incoming and missed calls, and update prompts. Each notify
 * method checks the notification permission, picks a channel and a notification id derived from
 * its inputs, and attaches a PendingIntent that opens MainActivity or IncomingCallActivity or
 * sends a broadcast to DeclineCallReceiver. Each cancel method recomputes the same id. A
 * background collector copies the sound preference from DataStore into a volatile flag, which
 * message notifications read to choose between a sounding and a silent channel. A synchronized set
 * records which chats got message notifications, so the ones still on screen can be reported.
 */
package com.priveno.chat.notifications

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.priveno.chat.MainActivity
import com.priveno.chat.R
import com.priveno.chat.ui.call.IncomingCallActivity
import com.priveno.chat.ui.settings.KEY_NOTIF_SOUND
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Collections
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

@Singleton
class NotificationHelper @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dataStore: DataStore<Preferences>
) {
    private val nm = NotificationManagerCompat.from(context)
    /**
     * SupervisorJob keeps the scope usable if the collector fails; nothing in this class cancels
     * it, so it lives as long as the singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Tracks chatIds given a message notification; pendingMessageChatIds leaves out those dismissed since.
    private val activeMessageChatIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Starts true, so messages use the sounding channel until DataStore emits its first value; a
     * missing key also maps to true.
     */
    @Volatile private var soundEnabled = true

    init {
        // Collection runs on the IO dispatcher, so the channel setup below does not wait for the
        // preference to load.
        dataStore.data
            .map { prefs -> prefs[KEY_NOTIF_SOUND] ?: true }
            .onEach { enabled -> soundEnabled = enabled }
            .launchIn(scope)

        // This runs on every construction; Android keeps the sound and importance of a channel
        // that already exists when the same id is registered again, so only its name and
        // description can change here.
        val manager = context.getSystemService(NotificationManager::class.java)

        // Messages channel — default (sound on) and silent variant
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "New message notifications"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                enableVibration(true)
            }
        )
        // An app cannot change a channel's sound after creating it, so sound on and off are two
        // separate channels and one is chosen for each notification.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES_SILENT,
                "Messages (silent)",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "New message notifications (no sound)"
                setSound(null, null)
                enableVibration(false)
            }
        )

        // Calls channel — high priority, ringtone sound
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CALLS,
                "Calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming call notifications"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
                )
                enableVibration(true)
            }
        )

        // Missed calls channel — default priority, no ringtone
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MISSED,
                "Missed calls",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Missed call notifications"
                setSound(null, null)
                enableVibration(false)
            }
        )
    }

    fun notifyNewMessage(chatId: String, chatName: String, senderEmail: String, text: String) {
        if (!hasPermission()) return
        // The channel is chosen each time a message is posted, so a preference change takes effect
        // on the next message without changing any channel.
        val channelId = if (soundEnabled) CHANNEL_MESSAGES else CHANNEL_MESSAGES_SILENT
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification_message)
            .setContentTitle(chatName)
            .setContentText("$senderEmail: $text")
            .setAutoCancel(true)
            .setContentIntent(mainPendingIntent(chatId.hashCode(), chatId))
            .build()
        // The set is pruned only by cancelMessageNotification, so chats whose notifications the
        // user swiped away stay here; pendingMessageChatIds drops them by checking the system's
        // active list.
        activeMessageChatIds.add(chatId)
        // The id is the chatId hash, so a new message in the same chat replaces that chat's
        // notification instead of adding another; the PendingIntent uses the same value as its
        // request code, so its extras are refreshed too.
        nm.notify(chatId.hashCode(), notification)
    }

    /** Returns the set of chatIds that have an active (undismissed) message notification. */
    fun pendingMessageChatIds(): Set<String> = nm.activeNotifications.map { it.id }
        .let { shown -> activeMessageChatIds.toSet().filter { it.hashCode() in shown }.toSet() }

    @SuppressLint("MissingPermission")
    fun notifyIncomingCall(
        chatName: String,
        callerEmail: String,
        roomId: String,
        mode: String,
        groupId: String,
        callId: String = ""
    ) {
        if (!hasPermission()) return

        // Carries the call details that IncomingCallActivity reads; it serves both as the tap
        // target and as the full-screen intent, which can show the activity over the lock screen.
        val fullScreenIntent = Intent(context, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("chat_name", chatName)
            putExtra("caller_email", callerEmail)
            putExtra("room_id", roomId)
            putExtra("mode", mode)
            putExtra("group_id", groupId)
            putExtra("call_id", callId)
        }
        val fullScreenPi = PendingIntent.getActivity(
            context, NOTIF_CALL_ID, fullScreenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Accept: open IncomingCallActivity and immediately answer
        val acceptIntent = Intent(context, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("chat_name", chatName)
            putExtra("caller_email", callerEmail)
            putExtra("room_id", roomId)
            putExtra("mode", mode)
            putExtra("group_id", groupId)
            putExtra("call_id", callId)
            putExtra("auto_answer", true)
        }
        // Uses NOTIF_CALL_ID + 1 because PendingIntents that differ only in extras count as equal;
        // with the same code, FLAG_UPDATE_CURRENT would give the full-screen intent the
        // auto_answer extra.
        val acceptPi = PendingIntent.getActivity(
            context, NOTIF_CALL_ID + 1, acceptIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Decline: handled by DeclineCallReceiver, no IncomingCallActivity
        val declineIntent = Intent(context, DeclineCallReceiver::class.java).apply {
            putExtra("group_id", groupId)
            putExtra("call_id", callId)
        }
        // Broadcast and activity PendingIntents never match each other, so reusing NOTIF_CALL_ID
        // here does not overwrite fullScreenPi.
        val declinePi = PendingIntent.getBroadcast(
            context, NOTIF_CALL_ID, declineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val caller = Person.Builder()
            .setName(callerEmail)
            .setImportant(true)
            .build()

        // Ongoing and not auto-cancelled, so it stays until cancelCallNotification removes it; the
        // fixed id means a second incoming call replaces the first.
        val notification = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(fullScreenPi)
            .setFullScreenIntent(fullScreenPi, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, acceptPi)
            )
            .setAutoCancel(false)
            .setOngoing(true)
            .build()

        nm.notify(NOTIF_CALL_ID, notification)
    }

    fun cancelCallNotification() {
        nm.cancel(NOTIF_CALL_ID)
    }

    @SuppressLint("MissingPermission")
    fun notifyMissedCall(chatId: String, chatName: String, callerEmail: String) {
        if (!hasPermission()) return
        val notification = NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(R.drawable.ic_notification_missed_call)
            .setContentTitle("Missed call — $chatName")
            .setContentText("From: $callerEmail")
            .setAutoCancel(true)
            .setContentIntent(mainPendingIntent(chatId.hashCode() xor NOTIF_MISSED_BASE, chatId))
            .build()
        // XOR with NOTIF_MISSED_BASE separates a chat's missed-call id from its message id: for
        // chatId "a" the hashCode is 97, so the message uses id 97 and the missed call uses 97 xor
        // the base. The same value is the request code, giving each chat its own PendingIntent.
        nm.notify(chatId.hashCode() xor NOTIF_MISSED_BASE, notification)
    }

    fun cancelMissedCallNotification(chatId: String) {
        nm.cancel(chatId.hashCode() xor NOTIF_MISSED_BASE)
    }

    @SuppressLint("MissingPermission")
    fun notifyUpdateReady() {
        if (!hasPermission()) return
        // A fixed id means repeated calls replace one notification instead of stacking.
        val notification = NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(R.drawable.ic_notification_update)
            .setContentTitle("Priveno update ready")
            .setContentText("Tap to install the new version")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(mainPendingIntent(NOTIF_UPDATE_ID))
            .build()
        nm.notify(NOTIF_UPDATE_ID, notification)
    }

    fun cancelMessageNotification(chatId: String) {
        // Removes the chat from the set before cancelling, so pendingMessageChatIds stops
        // reporting it even if cancel fails silently.
        activeMessageChatIds.remove(chatId)
        nm.cancel(chatId.hashCode())
    }

    /**
     * Every notify method returns without posting when this is false, and notifyNewMessage then
     * leaves the tracking set unchanged.
     */
    private fun hasPermission(): Boolean =
        ActivityCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * FLAG_IMMUTABLE stops the receiving side from changing the intent, and FLAG_UPDATE_CURRENT
     * refreshes the open_chat_id extra of an existing PendingIntent with the same reqCode.
     * SINGLE_TOP delivers the intent to a MainActivity already on top through onNewIntent instead
     * of creating a new instance. With a null chatId, as for the update prompt, the intent only
     * opens the app.
     */
    private fun mainPendingIntent(reqCode: Int, chatId: String? = null): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            if (chatId != null) putExtra("open_chat_id", chatId)
        }
        return PendingIntent.getActivity(
            context, reqCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}

/**
 * The accept intent's request code, 1001 + 1, equals NOTIF_UPDATE_ID, but it targets a different
 * activity, so the two PendingIntents stay separate.
 */
private const val NOTIF_CALL_ID = 1001

private const val NOTIF_MISSED_BASE = 0x4D434C4C

private const val NOTIF_UPDATE_ID = 1002

private const val CHANNEL_MESSAGES = "messages_v2"

private const val CHANNEL_MESSAGES_SILENT = "messages_silent"

private const val CHANNEL_CALLS = "calls"

private const val CHANNEL_MISSED = "missed_calls"
