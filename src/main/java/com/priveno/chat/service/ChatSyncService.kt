/*
 * Keeps a foreground service running that drives list polling and a repeating update-download
 * check from one supervised IO scope. It also schedules its own restart when the task is swiped
 * away. Callers use start or ensureRunning. onCreate posts the notification, then begins polling
 * and the check loop. onDestroy clears the shared running flag and stops polling.
 */
package com.priveno.chat.service

import android.app.AlarmManager
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.priveno.chat.MainActivity
import com.priveno.chat.R
import com.priveno.chat.data.repository.UpdateRepository
import com.priveno.chat.data.sync.SyncManager
import com.priveno.chat.util.Hosts
import com.priveno.chat.util.Logger

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the app process alive so that:
 *
 * 1. List polling by [SyncManager] continues while the app is in the background.
 * 2. Periodic OTA update checks run every hour: if a download is needed the APK
 *    is enqueued with [DownloadManager] and the download is recorded in
 *    [UpdateRepository].
 *
 * A persistent notification is required by Android 8.0+ for foreground services.
 * The notification uses [NotificationCompat.PRIORITY_MIN] so it does not intrude.
 */
@AndroidEntryPoint(Service::class)
class ChatSyncService : Hilt_ChatSyncService() {

    companion object {
        /**
         * Only onCreate and onDestroy change this flag. It is volatile so that ensureRunning, on
         * any thread, reads the latest value.
         */
        @Volatile
        var isRunning = false
            private set

        /**
         * startForegroundService obliges the service to call startForeground soon after creation,
         * which onCreate does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ChatSyncService::class.java))
        }

        fun stop(context: Context) =
            context.stopService(Intent(context, ChatSyncService::class.java))

        /** Starts the service if it is not already running. */
        fun ensureRunning(context: Context) {
            if (!isRunning) start(context)
        }
    }

    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var updateRepository: UpdateRepository

    /**
     * SupervisorJob stops a failing child, such as the update loop, from cancelling list polling.
     * The handler only logs exceptions that no child catches.
     */
    private val serviceScope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.IO +
        CoroutineExceptionHandler { _, e -> Logger.e(TAG, "Uncaught scope exception: $e") }
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        // On Android 8.0 and later the channel must exist before startForeground, so it is created
        // first.
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
        syncManager.startListPolling(serviceScope)
        // The first check runs 600,000 ms after creation. Each later check waits 3,600,000 ms
        // after the previous one ends, so the second starts at about 70 min plus the first check's
        // duration. runCatching keeps a failed check from ending the loop.
        serviceScope.launch {
            delay(OTA_INITIAL_DELAY_MS)
            while (isActive) {
                runCatching { checkOtaUpdate() }
                    .onFailure { Logger.w(TAG, "OTA check failed: $it") }
                delay(OTA_INTERVAL_MS)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Request code 1 with FLAG_ONE_SHOT gives a single-use broadcast, and setPackage keeps the
        // intent inside this app.
        val pi = PendingIntent.getBroadcast(
            applicationContext,
            1,
            Intent(applicationContext, ServiceRestartReceiver::class.java).apply {
                setPackage(packageName)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT,
        )
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, so the broadcast
        // fires 5,000 ms later even when the device is asleep.
        getSystemService(AlarmManager::class.java).set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 5_000L,
            pi,
        )
        Logger.d(TAG, "onTaskRemoved: restart scheduled in 5 s")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, possibly with a
     * null intent, which is ignored here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        isRunning = false
        syncManager.stopListPolling()
        serviceScope.cancel()
        super.onDestroy()
    }

    private suspend fun checkOtaUpdate() {
        Logger.d(TAG, "checkOtaUpdate: start")
        val status = updateRepository.checkForUpdate()
        Logger.d(TAG, "checkOtaUpdate: status=$status")
        // Any status other than DownloadNeeded ends the check. Past this line, the smart cast
        // exposes the fingerprint.
        if (status !is UpdateRepository.Status.DownloadNeeded) return
        val dm = getSystemService(DownloadManager::class.java)
        val request = DownloadManager.Request(Uri.parse(Hosts.url(UpdateRepository.APK_URL))).apply {
            setTitle("Priveno update")
            setDescription("Downloading update…")
            // The system download manager shows its own notification during the download and after
            // it completes.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setMimeType("application/vnd.android.package-archive")
        }
        // enqueue returns the download id, which is stored together with the fingerprint of the
        // update being fetched.
        val id = dm.enqueue(request)
        updateRepository.markDownloadStarted(status.fingerprint, id)
        Logger.d(TAG, "checkOtaUpdate: download enqueued id=$id fingerprint=${status.fingerprint}")
    }

    private fun createNotificationChannel() {
        // Creating a channel with an existing id on each onCreate leaves it in place.
        // IMPORTANCE_MIN and no badge keep it quiet.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Chat sync",
            NotificationManager.IMPORTANCE_MIN,
        ).apply { setShowBadge(false) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP reuses
        // MainActivity when it is already on top instead of stacking a copy.
        val intent = Intent(this, MainActivity::class.java)
            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // PRIORITY_MIN applies where channels do not exist, before Android 8.0, and setOngoing
        // stops the user from swiping the notification away.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Priveno")
            .setContentText("Connected")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }
}

/**
 * The channel and the notification builder share this id. If they differed, the notification would
 * not be posted to this channel.
 */
private const val CHANNEL_ID = "chat_sync"

/**
 * startForeground rejects an id of 0, so this must stay non-zero.
 */
private const val NOTIFICATION_ID = 1

/** OTA check interval: 1 hour. */
private const val OTA_INTERVAL_MS = 3_600_000L

/** Initial delay before the first OTA check (10 min). */
private const val OTA_INITIAL_DELAY_MS = 600_000L

private const val TAG = "ChatSyncService"
