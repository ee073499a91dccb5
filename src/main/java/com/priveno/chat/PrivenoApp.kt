package com.priveno.chat

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.priveno.chat.data.snc.SncProxyManager
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/** WorkManager initialises on demand from [workManagerConfiguration], so workers get Hilt's factory. */
@HiltAndroidApp(Application::class)
class PrivenoApp : Hilt_PrivenoApp(), Configuration.Provider {

    @Inject lateinit var workerFactory: HiltWorkerFactory

    @Inject lateinit var sncProxyManager: SncProxyManager

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        sncProxyManager.start()
    }
}
