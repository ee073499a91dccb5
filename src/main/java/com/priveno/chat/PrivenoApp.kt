/*
 * Application entry point. After injection it starts the SncProxyManager and schedules
 * ChatSyncWorker as unique periodic work. It also gives WorkManager a configuration whose worker
 * factory is the injected HiltWorkerFactory, so workers are built with their dependencies. The
 * configuration getter reads workerFactory, which is set during Hilt_PrivenoApp.onCreate.
 */
package com.priveno.chat

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.priveno.chat.data.snc.SncProxyManager
import com.priveno.chat.worker.ChatSyncWorker
import dagger.hilt.android.HiltAndroidApp
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/** WorkManager initialises on demand from [workManagerConfiguration], so workers get Hilt's factory. */
@HiltAndroidApp(Application::class)
class PrivenoApp : Hilt_PrivenoApp(), Configuration.Provider {

    @Inject lateinit var workerFactory: HiltWorkerFactory

    @Inject lateinit var sncProxyManager: SncProxyManager

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        // Must come first: super.onCreate injects sncProxyManager, and reading the lateinit before
        // that throws.
        super.onCreate()
        sncProxyManager.start()
        // ChatSyncWorker's periodic pass; its first run one period on, not beside the sync the app starts itself.
        val period = PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS
        // With KEEP, a chat_sync schedule that already exists is left as it is, so each launch
        // does not restart the period or replace the request.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            SYNC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ChatSyncWorker>(period, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(period, TimeUnit.MILLISECONDS)
                .build(),
        )
    }

    companion object {
        /**
         * Unique work name under which the periodic sync is enqueued and kept.
         */
        const val SYNC_WORK = "chat_sync"
    }
}
