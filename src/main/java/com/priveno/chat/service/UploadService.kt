/*
 * Foreground service that mirrors the upload manager's state in one ongoing notification. onCreate
 * creates a silent low-importance channel and enters the foreground with a placeholder
 * notification. It then collects the uploads map on the main thread. Each emission either stops
 * the service when the map is empty, or redraws the notification with the upload count and mean
 * progress. The collection lives in a scope that onDestroy cancels.
 */
package com.priveno.chat.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.priveno.chat.R
import com.priveno.chat.data.upload.UploadManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint(Service::class)
class UploadService : Hilt_UploadService() {

    @Inject lateinit var uploadManager: UploadManager

    /**
     * Main.immediate runs the collector on the main thread, and SupervisorJob keeps one failed
     * child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var nm: NotificationManager

    override fun onCreate() {
        super.onCreate()
        nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_UPLOAD,
            "Uploads",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "File upload progress"
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(ch)

        // Enter the foreground before observing uploads
        startForeground(NOTIF_ID, buildNotification(1, 0f))

        uploadManager.uploads
            .onEach { uploads ->
                if (uploads.isEmpty()) {
                    // An empty map stops the service, and the collection then ends through
                    // scope.cancel() in onDestroy.
                    stopSelf()
                    return@onEach
                }
                val count = uploads.size
                // This is the mean of each upload's progress, so 0.2 and 0.6 give 0.4, shown as
                // 40%.
                val progress = uploads.values.map { it.progress }.average().toFloat()
                nm.notify(NOTIF_ID, buildNotification(count, progress))
            }
            .launchIn(scope)
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(count: Int, progress: Float): Notification {
        val pct  = (progress * 100).toInt()
        val text = if (count == 1) "Uploading 1 file…" else "Uploading $count files…"
        return NotificationCompat.Builder(this, CHANNEL_UPLOAD)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(text)
            .setContentText("$pct%")
            .setProgress(100, pct, progress < 0f || pct == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
}

internal const val CHANNEL_UPLOAD = "upload"

internal const val NOTIF_ID = 2001
