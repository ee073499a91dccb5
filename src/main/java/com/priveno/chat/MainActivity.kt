/*
 * Hosts the Compose UI, picks the login or chats start screen from the view model's auth state,
 * and keeps the chat sync and relay services running while the user is logged in. It also asks for
 * notification, Bluetooth and battery permissions on start and drives a silent app update. The
 * update path runs as follows: the view model emits on startDownload, triggerDownload enqueues the
 * file and stores downloadId, downloadReceiver checks the finished download, the view model raises
 * updateReady, the dialog appears, and installReadyUpdate hands the APK to the installer.
 * Lifecycle callbacks reach the view model only through mainVm, which stays null until setContent
 * first composes.
 */
package com.priveno.chat

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.lifecycleScope
import com.priveno.chat.data.repository.UpdateRepository
import com.priveno.chat.data.snc.SncProxyManager
import com.priveno.chat.service.ChatSyncService
import com.priveno.chat.service.RelayBleService
import com.priveno.chat.ui.AuthState
import com.priveno.chat.ui.MainViewModel
import com.priveno.chat.ui.call.IncomingCallActivity
import com.priveno.chat.ui.navigation.NavGraph
import com.priveno.chat.ui.navigation.Screen
import com.priveno.chat.ui.snc.VKLoginDialog
import com.priveno.chat.ui.theme.PrivenoTheme
import com.priveno.chat.util.Hosts
import com.priveno.chat.util.Logger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * The callback is empty, so granting or denying changes nothing here. Registering as a field
     * initializer meets the Activity Result rule that launchers exist before the activity is
     * started.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    /**
     * Like the notification launcher, the outcome is ignored; onCreate only fires the request.
     */
    private val requestBlePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}

    /**
     * Holds the id from the latest enqueue in triggerDownload, and -1 until then; the receiver
     * matches broadcasts against it. As a plain field it starts again at -1 in a recreated
     * activity.
     */
    private var downloadId: Long = -1L

    @Inject lateinit var updateRepository: UpdateRepository
    @Inject lateinit var sncProxyManager: SncProxyManager

    /**
     * Assigned inside setContent, so any mainVm?. call made before the first composition does
     * nothing.
     */
    private var mainVm: MainViewModel? = null
    /**
     * DownloadManager sends ACTION_DOWNLOAD_COMPLETE when a download ends, whether it succeeded or
     * failed, so the id and the status are both checked before the view model is told.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            Logger.d("MainActivity", "downloadReceiver: id=$id downloadId=$downloadId")
            // Only act when the download actually succeeded.
            if (id == downloadId && isDownloadSuccessful(id)) {
                Logger.d("MainActivity", "downloadReceiver: download $id succeeded — marking ready to install")
                mainVm?.onDownloadComplete()
            }
        }
    }

    /**
     * Returns false when the query finds no row for the id, and for every status other than
     * STATUS_SUCCESSFUL, such as STATUS_FAILED; use closes the cursor on both returns.
     */
    private fun isDownloadSuccessful(id: Long): Boolean {
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
        dm.query(query).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            return status == DownloadManager.STATUS_SUCCESSFUL
        }
    }

    /**
     * Runs on each return to the foreground: session refresh, update check and incoming-call
     * recheck, then a one-off read of the current auth state.
     */
    override fun onResume() {
        Logger.d("MainActivity", "onResume: start, authState=${mainVm?.authState?.value}")
        super.onResume()
        AppForeground.setActive(true)
        Logger.d("MainActivity", "onResume: calling refreshSession")
        mainVm?.refreshSession()
        Logger.d("MainActivity", "onResume: calling checkForUpdate")
        mainVm?.checkForUpdate()
        Logger.d("MainActivity", "onResume: calling recheckIncomingCall")
        mainVm?.recheckIncomingCall()
        // When authenticated, make sure the services are running, then sync immediately.
        val authState = mainVm?.authState?.value
        if (authState is AuthState.Authenticated) {
            Logger.d("MainActivity", "onResume: authenticated — ensuring sync service running and syncNow")
            ChatSyncService.ensureRunning(this)
            RelayBleService.ensureRunning(this)
            mainVm?.syncNow()
        }
        Logger.d("MainActivity", "onResume: done")
    }

    /**
     * The foreground flag is cleared before super so it is already false while the pause proceeds.
     */
    override fun onPause() {
        Logger.d("MainActivity", "onPause")
        AppForeground.setActive(false)
        super.onPause()
    }

    /**
     * Intents delivered to a running instance arrive here rather than in onCreate. They get the
     * same deep-link and open_chat_id handling that the first LaunchedEffect gives the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        Logger.d("MainActivity", "onNewIntent: action=${intent.action} data=${intent.data}")
        super.onNewIntent(intent)
        mainVm?.handleDeepLink(intent)
        // Open the chat named in the intent (if any).
        intent.getStringExtra("open_chat_id")?.let { chatId ->
            Logger.d("MainActivity", "onNewIntent: open_chat_id=$chatId")
            mainVm?.openChat(chatId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d("MainActivity", "onCreate: start")
        // Log any uncaught exception before passing it on to the default handler.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Logger.e("MainActivity", "FATAL UNCAUGHT on thread '${thread.name}': $throwable", throwable)
            // Chaining to the saved handler keeps the platform's usual crash handling after
            // logging; if none was installed, the ?. skips it.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Request POST_NOTIFICATIONS on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Logger.d("MainActivity", "onCreate: requesting POST_NOTIFICATIONS permission")
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Request BLE relay permissions (BLUETOOTH_SCAN/ADVERTISE/CONNECT on 12+, LOCATION on <12).
        val blePermissions = buildList {
            // API 31 split Bluetooth access into runtime permissions; older releases need fine
            // location for BLE scanning instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_ADVERTISE)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        // The whole list is requested if any single entry is missing, so already granted
        // permissions are asked for again along with it.
        if (blePermissions.any {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
        ) {
            Logger.d("MainActivity", "onCreate: requesting BLE relay permissions")
            requestBlePermissions.launch(blePermissions.toTypedArray())
        }
        // Request an exemption from battery optimisation.
        val pm = getSystemService(PowerManager::class.java)
        // Because onCreate also runs on recreation, for example after rotation, the system
        // settings screen opens again each time while the app is still not exempt.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            Logger.d("MainActivity", "onCreate: requesting battery optimisation exemption")
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                "package:$packageName".toUri()))
        }
        // Registered here and unregistered in onDestroy, so the receiver's life matches this
        // activity's.
        ContextCompat.registerReceiver(
            this,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )

        // Keep the sync and relay services running while the user is logged in.
        // Checks every 15 s.
        lifecycleScope.launch {
            // Runs in lifecycleScope, so it is cancelled when the activity is destroyed but keeps
            // ticking while paused. The first check comes 15 s after onCreate, not at once.
            while (true) {
                delay(15_000)
                val state = mainVm?.authState?.value
                Logger.d("MainActivity", "watchdog: tick, authState=$state")
                if (state is AuthState.Authenticated) {
                    Logger.d("MainActivity", "watchdog: ensuring sync service running")
                    ChatSyncService.ensureRunning(this@MainActivity)
                    RelayBleService.ensureRunning(this@MainActivity)
                }
            }
        }

        Logger.d("MainActivity", "onCreate: calling setContent")
        // hiltViewModel here takes the activity as its owner, so recompositions get the same
        // instance and reassigning mainVm stores the same object.
        setContent {
            PrivenoTheme {
                val mainVm: MainViewModel = hiltViewModel()
                this.mainVm = mainVm
                // Handle deep link from initial launch intent
                LaunchedEffect(Unit) {
                    // A recreated activity has handled its launch intent already.
                    if (savedInstanceState != null) return@LaunchedEffect
                    Logger.d("MainActivity", "LaunchedEffect(Unit): handleDeepLink action=${intent.action}")
                    mainVm.handleDeepLink(intent)
                    // Also open a chat named in the launch intent.
                    intent.getStringExtra("open_chat_id")?.let { chatId ->
                        Logger.d("MainActivity", "LaunchedEffect(Unit): open_chat_id=$chatId")
                        mainVm.openChat(chatId)
                    }
                }
                // Each collectAsState reads the flow's current value and recomposes this block
                // when it changes.
                val authState by mainVm.authState.collectAsState()
                val updateReady by mainVm.updateReady.collectAsState()
                val pendingChatId by mainVm.pendingChatId.collectAsState()
                val vkLoginRequired by sncProxyManager.vkLoginRequiredFlow.collectAsState()

                // Keyed on mainVm, so the collector starts once per composition. Every fingerprint
                // emitted enqueues a fresh download, and the view model gets the fingerprint
                // paired with the new id.
                LaunchedEffect(mainVm) {
                    Logger.d("MainActivity", "LaunchedEffect(mainVm): startDownload collector start")
                    mainVm.startDownload.collect { fingerprint ->
                        Logger.d("MainActivity", "LaunchedEffect(mainVm): silent download triggered for $fingerprint")
                        val id = triggerDownload()
                        mainVm.onDownloadStarted(fingerprint, id)
                    }
                }

                // Keyed on updateReady, so when it flips, for example from false to true after a
                // new download, dismissed resets to false and the dialog shows again. "Later" only
                // hides it until the next flip.
                var dialogDismissed by remember(updateReady) { mutableStateOf(false) }
                // Restarts on every auth-state change. Authenticated starts syncing and purges,
                // Unauthenticated stops syncing, and Loading only logs.
                LaunchedEffect(authState) {
                    Logger.d("MainActivity", "LaunchedEffect(authState): authState=$authState")
                    when (authState) {
                        is AuthState.Authenticated -> {
                            Logger.d("MainActivity", "LaunchedEffect(authState): Authenticated — starting sync service")
                            ChatSyncService.start(this@MainActivity)
                            // Clean up any messages that can no longer be decrypted.
                            mainVm.purgeUndecryptableMessages { n ->
                                if (n > 0) Logger.d("MainActivity", "purge: removed $n undecryptable messages")
                            }
                        }
                        is AuthState.Unauthenticated -> {
                            Logger.d("MainActivity", "LaunchedEffect(authState): Unauthenticated — stopping sync service")
                            ChatSyncService.stop(this@MainActivity)
                        }
                        else -> Logger.d("MainActivity", "LaunchedEffect(authState): Loading")
                    }
                }

                // A separate collector from the download one, with the same key. Each
                // incoming-call event opens a new IncomingCallActivity carrying the caller, room,
                // mode, group and call ids.
                LaunchedEffect(mainVm) {
                    Logger.d("MainActivity", "LaunchedEffect(mainVm): incomingCall collector start")
                    mainVm.incomingCall.collect { event ->
                        Logger.d("MainActivity", "LaunchedEffect(mainVm): incoming call from=${event.info.from} chatName=${event.chatName}")
                        IncomingCallActivity.start(
                            context   = this@MainActivity,
                            chatName  = event.chatName,
                            callerEmail = event.info.from,
                            roomId      = event.info.roomId,
                            mode        = event.info.mode,
                            groupId     = event.info.groupId,
                            callId      = event.info.callId,
                        )
                    }
                }

                // Authenticated and Unauthenticated differ in their start route and extra
                // callback: only the first gets onInstallUpdate, and only the second gets
                // onRefreshSession.
                when (authState) {
                    is AuthState.Loading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                    is AuthState.Authenticated -> {
                        NavGraph(
                            startDestination    = Screen.ChatsList.route,
                            onSessionExpired    = mainVm::onSessionExpired,
                            pendingChatId       = pendingChatId,
                            onPendingChatIdConsumed = mainVm::consumePendingChatId,
                            onInstallUpdate     = ::installReadyUpdate
                        )
                    }
                    is AuthState.Unauthenticated -> {
                        NavGraph(
                            startDestination    = Screen.Login.route,
                            onSessionExpired    = mainVm::onSessionExpired,
                            pendingChatId       = pendingChatId,
                            onPendingChatIdConsumed = mainVm::consumePendingChatId,
                            onRefreshSession    = mainVm::refreshSession
                        )
                    }
                }

                // Tapping outside and pressing "Later" set the same flag. Confirm does not set it;
                // installReadyUpdate instead acknowledges the update through the view model.
                if (updateReady && !dialogDismissed) {
                    AlertDialog(
                        onDismissRequest = { dialogDismissed = true },
                        confirmButton = {
                            TextButton(onClick = { installReadyUpdate() }) { Text(stringResource(R.string.update_install)) }
                        },
                        dismissButton = {
                            TextButton(onClick = { dialogDismissed = true }) { Text(stringResource(R.string.later)) }
                        },
                        title = { Text(stringResource(R.string.update_ready_title)) },
                        text = { Text(stringResource(R.string.update_ready_message)) }
                    )
                }

                // The dialog stays shown while the proxy manager's flow is true, and the token it
                // returns is passed back to that manager.
                if (vkLoginRequired) {
                    VKLoginDialog { token -> sncProxyManager.onVkLoginResult(token) }
                }
            }
        }
        Logger.d("MainActivity", "onCreate: done")
    }

    override fun onDestroy() {
        Logger.d("MainActivity", "onDestroy")
        // Pairs with the registration in onCreate.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    /**
     * The enqueue id is stored in downloadId before it is returned, so the receiver can recognise
     * the completion broadcast. The notification also stays visible after the download finishes,
     * and the MIME type marks the file as an APK.
     */
    private fun triggerDownload(): Long {
        val url = Hosts.url(UpdateRepository.APK_URL)
        Logger.d("MainActivity", "triggerDownload: enqueuing $url")
        val request = DownloadManager.Request(url.toUri())
            .apply {
                setTitle("Priveno update")
                setDescription("Downloading update…")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setMimeType("application/vnd.android.package-archive")
            }
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadId = dm.enqueue(request)
        Logger.d("MainActivity", "triggerDownload: downloadId=$downloadId")
        return downloadId
    }

    /**
     * The ready id comes from the repository rather than downloadId, so an update downloaded by an
     * earlier instance can still be installed. acknowledgeUpdate runs even when the id is null and
     * nothing is installed.
     */
    private fun installReadyUpdate() {
        lifecycleScope.launch {
            val id = updateRepository.getReadyDownloadId()
            Logger.d("MainActivity", "installReadyUpdate: readyDownloadId=$id")
            if (id != null) installApk(id)
            mainVm?.acknowledgeUpdate()
        }
    }

    /**
     * Does nothing unless the row exists and its status is STATUS_SUCCESSFUL. Otherwise it reads
     * the file's local URI and sends ACTION_VIEW with the APK MIME type so the package installer
     * picks it up.
     */
    private fun installApk(id: Long) {
        Logger.d("MainActivity", "installApk: id=$id")
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        dm.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor.moveToFirst()) {
                val statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val uriCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val status = cursor.getInt(statusCol)
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    val uri = cursor.getString(uriCol).toUri()
                    Logger.d("MainActivity", "installApk: launching installer for $uri")
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // Lets the installer read the downloaded file's URI, which it could not
                        // open otherwise.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                }
            }
        }
    }
}
