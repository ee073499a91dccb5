package com.priveno.chat.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.priveno.chat.R
import com.priveno.chat.data.relay.AndroidBleTransport
import com.priveno.chat.data.relay.RelayFloodEngine
import com.priveno.chat.data.relay.RoomRelayQueue
import com.priveno.chat.data.relay.SeenSet
import com.priveno.chat.data.repository.MessageRepository
import com.priveno.chat.data.repository.RelayUploadRepository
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
 * Long-running foreground service that keeps the [AndroidBleTransport] alive.
 *
 * The service does not own message processing — it just:
 *   1. starts the BLE transport,
 *   2. starts the [RelayFloodEngine] in its own scope,
 *   3. owns the SeenSet/queue prune ticker.
 */
@AndroidEntryPoint(Service::class)
class RelayBleService : Hilt_RelayBleService() {

    /**
     * The transport must run before the flood engine starts, since the engine relays over it.
     */
    @Inject lateinit var bleTransport: AndroidBleTransport
    @Inject lateinit var relayFloodEngine: RelayFloodEngine
    @Inject lateinit var relayQueue: RoomRelayQueue
    @Inject lateinit var seenSet: SeenSet
    @Inject lateinit var messageRepository: MessageRepository
    @Inject lateinit var relayUploadRepository: RelayUploadRepository

    /**
     * Service-wide scope for our background coroutines (flood engine,
     * maintenance tick). SupervisorJob so a failure in one child doesn't take
     * down its siblings; an explicit CoroutineExceptionHandler so any uncaught
     * Throwable gets logged instead of crashing the service.
     */
    private val serviceScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            Logger.e(TAG, "Uncaught scope exception: $throwable")
        },
    )

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so that a concurrent ensureRunning sees the service as running
        // while it is still starting up.
        isRunning = true
        createNotificationChannel()
        // Must be called soon after startForegroundService or the system stops the service, hence
        // before starting BLE work.
        startForeground(NOTIFICATION_ID, buildNotification())
        bleTransport.start()
        relayFloodEngine.start(serviceScope)

        // Maintenance tick every 30s:
        // 1) relay queue + SeenSet prune,
        // 2) flush the relay upload queue to the server,
        // 3) feed messages from the last 7 days back into the relay.
        serviceScope.launch {
            while (isActive) {
                // The delay comes first, so no prune or flush runs until 30 seconds after
                // creation.
                delay(30_000L)
                try {
                    // One timestamp for both prunes so the relay queue and SeenSet expire against
                    // the same instant.
                    val now = System.currentTimeMillis()
                    relayQueue.pruneExpired(now)
                    seenSet.pruneExpired(now)
                    relayUploadRepository.flushQueueToServer()
                    // 7 days = 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
                    messageRepository.feedRecentMessagesToRelay(withinMs = 7L * 24 * 60 * 60 * 1000)
                } catch (t: Throwable) {
                    // Don't let one tick kill the maintenance loop.
                    Logger.w(TAG, "maintenance tick failed: $t")
                }
            }
        }
    }

    /**
     * The intent is ignored, so a restart with a null intent behaves the same as an explicit
     * start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY: if the OS kills us, restart with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared first so ensureRunning can start a fresh instance while teardown is still in
        // progress.
        isRunning = false
        // The flood engine and maintenance loop end with the service; onCreate starts them again.
        serviceScope.cancel()
        bleTransport.stop()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_MIN — the channel only exists for the required
        // foreground-service notification.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Mesh relay",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            // Badges would be noise for a notification that is always present while the service
            // runs.
            setShowBadge(false)
        }
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Priveno")
            .setContentText("Mesh relay active")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL_ID = "ble_relay"
        private const val TAG = "RelayBleService"
        // Must stay distinct from other notification IDs in the app, or this notification would
        // replace theirs.
        private const val NOTIFICATION_ID = 3

        // Lets ensureRunning skip starting a service that is already running.
        @Volatile private var isRunning: Boolean = false

        fun isRunning(): Boolean = isRunning

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, RelayBleService::class.java),
            )
        }

        /**
         * Idempotent kickstart for the BLE Relay service: starts it only if
         * it is not already running.
         */
        fun ensureRunning(context: Context) {
            // Check-then-start is not atomic: two callers racing before onCreate can both call
            // start, which is harmless since the system delivers the second as another
            // onStartCommand.
            if (!isRunning()) start(context)
        }

        // Returns whether a running service was found and stopped.
        fun stop(context: Context): Boolean =
            context.stopService(Intent(context, RelayBleService::class.java))
    }
}
