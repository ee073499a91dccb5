/*
 * Tracks whether the user is signed in and gives the UI one-shot events for incoming calls and
 * update downloads, plus a chat id to open. The init block starts checkSession and long-running
 * collectors: session expiry from the client, proxy status changes, and active calls for whichever
 * email is stored. checkSession asks the server about the stored session and sets authState. After
 * a confirmed session it starts FCM registration, a fixed chain of chat and key repair steps on
 * IO, and per-user init. _pendingChatId is written by openChat and by the handleDeepLink
 * extension, and seenCallKeys ensures each inbound call is announced once.
 */
package com.priveno.chat.ui

import android.content.Intent
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.api.KEY_CURRENT_EMAIL
import com.priveno.chat.data.api.KEY_PASSWORD
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.db.dao.ChatDao
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.repository.ChatRepository
import com.priveno.chat.data.repository.InviteRepository
import com.priveno.chat.data.repository.KeyRepository
import com.priveno.chat.data.repository.MessageRepository
import com.priveno.chat.data.repository.UpdateRepository
import com.priveno.chat.data.snc.SncProxyManager
import com.priveno.chat.data.snc.SncStatus
import com.priveno.chat.data.sync.SyncManager
import com.priveno.chat.fcm.FCMSender
import com.priveno.chat.util.Logger
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

private const val TAG = "MainViewModel"

/**
 * Several dependencies are internal rather than private, so extension functions such as
 * handleDeepLink and helper classes given this view model can reach them.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    internal val client         : ReForceClient,
    private val dataStore      : DataStore<Preferences>,
    internal val updateRepository: UpdateRepository,
    internal val keyRepository  : KeyRepository,
    internal val chatRepository : ChatRepository,
    internal val inviteRepository: InviteRepository,
    private val messageRepository: MessageRepository,
    internal val syncManager    : SyncManager,
    internal val chatDao        : ChatDao,
    internal val fcmSender      : FCMSender,
    private val sncProxy       : SncProxyManager,
) : ViewModel() {

    /**
     * Passed to each launch in this class, so an exception that escapes one coroutine is logged
     * instead of reaching the thread's default handler; viewModelScope's supervisor job keeps the
     * other coroutines running.
     */
    internal val eh = CoroutineExceptionHandler { _, throwable ->
        Logger.e("MainViewModel", "uncaught coroutine exception: $throwable")
    }

    /**
     * chatName is the local chat's peer display name, or the caller's address when no chat row
     * exists.
     */
    data class IncomingCallEvent(
        val info: CallRepository.CallInfo,
        val chatName: String,
    )

    /**
     * Stays Loading until checkSession or onSessionExpired sets a value; if the silent relogin
     * fails on first start, nothing replaces it.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Keeps the upstream subscribed for 5 seconds after the last collector leaves, so a quick UI
     * recreation does not restart it; reads false until the repository emits.
     */
    val updateReady: StateFlow<Boolean> = updateRepository.updateReady
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Emesso da checkForUpdate() con la fingerprint quando serve un download.
     */
    private val _startDownload = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * With extraBufferCapacity 1, tryEmit never suspends. With no collector and no replay, the
     * fingerprint is simply dropped, and a second emit while one is still buffered fails.
     */
    val startDownload: SharedFlow<String> = _startDownload.asSharedFlow()

    /**
     * Holds only the latest id, so a newer id replaces one not yet consumed, and setting the same
     * id twice in a row does not emit again; the UI should call consumePendingChatId after
     * navigating.
     */
    internal val _pendingChatId = MutableStateFlow<String?>(null)
    val pendingChatId: StateFlow<String?> = _pendingChatId.asStateFlow()

    fun consumePendingChatId() { _pendingChatId.value = null }

    fun openChat(chatId: String) { _pendingChatId.value = chatId }

    /**
     * Has no replay, so an event emitted while nothing collects is lost, yet its key is already in
     * seenCallKeys and the call will not be announced again.
     */
    internal val _incomingCall = MutableSharedFlow<IncomingCallEvent>(extraBufferCapacity = 1)
    val incomingCall: SharedFlow<IncomingCallEvent> = _incomingCall.asSharedFlow()

    /**
     * Keys have the form "groupId:ts" and are never removed here, so each call is announced at
     * most once per view model; a new ts in the same group gives a new key.
     */
    internal val seenCallKeys: MutableSet<String> = mutableSetOf()

    /**
     * Sincronizza le chiamate dal server ed emette su [incomingCall] la prima chiamata
     * in arrivo non rifiutata e non ancora annunciata.
     */
    fun recheckIncomingCall() {
        Logger.d("MainViewModel", "recheckIncomingCall: called")
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "recheckIncomingCall: reading email")
            // Takes one snapshot of the stored email; null means nobody is signed in.
            val myEmail = dataStore.data.first()[KEY_CURRENT_EMAIL]
            if (myEmail == null) {
                Logger.w("MainViewModel", "recheckIncomingCall: no email, skipping")
                return@launch
            }
            Logger.d("MainViewModel", "recheckIncomingCall: syncing calls from server")
            syncManager.syncCalls()
            // Read after syncCalls so the check works on the state that call leaves behind.
            val calls = syncManager.activeCalls.value
            Logger.d("MainViewModel", "recheckIncomingCall: ${calls.size} active calls for email=$myEmail")
            // seenCallKeys.add is the last condition, so only calls from someone else that are not
            // declined get marked. Example: call g at ts 100 from a peer adds "g:100" and is
            // emitted; on the next recheck add returns false and it is skipped. firstOrNull stops
            // at the first match, so later matching calls stay unmarked and can be announced by a
            // later recheck.
            val inbound = calls.entries.firstOrNull { (_, call) ->
                call.from != myEmail && !syncManager.isDeclined(call.groupId) &&
                    seenCallKeys.add("${call.groupId}:${call.ts}")
            }
            if (inbound != null) {
                Logger.d("MainViewModel", "recheckIncomingCall: fetching chatName for groupId=${inbound.value.groupId}")
                val chat  = chatDao.getById(inbound.value.groupId)
                val name  = chat?.peerDisplayName ?: inbound.value.from
                Logger.d("MainViewModel", "recheckIncomingCall: emitting IncomingCallEvent chatName=$name")
                _incomingCall.tryEmit(IncomingCallEvent(inbound.value, name))
            }
            Logger.d("MainViewModel", "recheckIncomingCall: done")
        }
    }

    /**
     * Gestisce un deep link di invito chat con i parametri group, invite e dm.
     */
    fun handleDeepLink(intent: Intent) {
        // Intents without data or with an action other than VIEW return silently, before any
        // parameter is read.
        val uri = intent.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        Logger.d("MainViewModel", "handleDeepLink: uri=$uri")
        val groupId = uri.getQueryParameter("group")
        val invite  = uri.getQueryParameter("invite")
        val dmEmail = uri.getQueryParameter("dm")
        // Calls the three-argument extension overload, where a dm parameter takes precedence over
        // group.
        handleDeepLink(groupId, invite, dmEmail)
    }

    // ── Inizializzazione ──────────────────────────────────────────────

    init {
        Logger.d("MainViewModel", "init: starting coroutines")

        // checkSession runs in its own coroutine so the collectors below start at once rather than
        // waiting for the server round trip.
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "init/checkSession: start")
            checkSession()
            Logger.d("MainViewModel", "init/checkSession: done")
        }

        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "init/sessionExpired: collector start")
            // Suspends for the life of the scope; every emission wipes stored credentials through
            // onSessionExpired.
            client.sessionExpired.collect {
                Logger.w("MainViewModel", "init/sessionExpired: flow emitted, calling onSessionExpired")
                onSessionExpired()
            }
        }

        // Ascolta le transizioni verso NORMAL per re-inviare l'ultimo token FCM.
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "init/statusFlow: collector start")
            // distinctUntilChanged comes before filter so only real transitions into NORMAL count:
            // after the initial value is dropped, NORMAL, OTHER, NORMAL resends twice, whereas
            // NORMAL, NORMAL resends once. With the filter first, both would collapse to a single
            // resend.
            sncProxy.statusFlow
                .drop(1)                   // salta il valore sticky al subscribe
                .distinctUntilChanged()
                .filter { it == SncStatus.NORMAL }
                .collect {
                    Logger.d(
                        "MainViewModel",
                        "statusFlow: transition → NORMAL, resending FCM token",
                    )
                    fcmSender.resendLastToken()
                }
        }

        viewModelScope.launch(eh) {
            // A second, separate collector of statusFlow, given this view model as its target.
            ConnectedStatusFilteredFlow(sncProxy.statusFlow).collect(StatusCollector(this@MainViewModel))
        }

        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "init/activeCalls: reading email from dataStore")
            // Restarted on every sign-in, so the watcher runs for whoever is signed in now.
            dataStore.data.map { it[KEY_CURRENT_EMAIL] }.distinctUntilChanged().collectLatest { myEmail ->
                if (myEmail == null) {
                    Logger.w("MainViewModel", "init/activeCalls: no email in dataStore, collector not started")
                    // For a null email, collectLatest has already cancelled any collector for the
                    // previous email, so no call watcher runs until an email is stored again.
                    return@collectLatest
                }
                Logger.d("MainViewModel", "init/activeCalls: collector start for email=$myEmail")
                // Runs until the next distinct email value cancels it through collectLatest, so
                // only one user's active-call collector is alive at a time.
                syncManager.activeCalls.collect(ActiveCallsCollector(this@MainViewModel, myEmail))
            }
        }
        Logger.d("MainViewModel", "init: done")
    }

    // ── Session ───────────────────────────────────────────────────────

    fun refreshSession() {
        // Each call repeats the whole of checkSession, including the IO repair chain and
        // InitForUserTask when they are reached.
        Logger.d("MainViewModel", "refreshSession: launching checkSession")
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "refreshSession/checkSession: start")
            checkSession()
            Logger.d("MainViewModel", "refreshSession/checkSession: done")
        }
    }

    fun syncNow() {
        Logger.d("MainViewModel", "syncNow: called")
        // Gives the sync manager viewModelScope, so the work it launches belongs to this view
        // model's scope.
        syncManager.forceSyncNow(viewModelScope)
    }

    /**
     * Controlla aggiornamenti; se serve un download emette la fingerprint su [startDownload].
     */
    fun checkForUpdate() {
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "checkForUpdate: start")
            // Failures are only logged and nothing is emitted. Statuses other than DownloadNeeded
            // are logged and otherwise ignored.
            val result = runCatching {
                updateRepository.checkForUpdate()
            }
            result.onSuccess { status ->
                Logger.d("MainViewModel", "checkForUpdate: result=$status")
                if (status is UpdateRepository.Status.DownloadNeeded) {
                    Logger.d("MainViewModel", "checkForUpdate: starting silent download for ${status.fingerprint}")
                    // The UI starts the download on this fingerprint and reports back through
                    // onDownloadStarted with the download id.
                    _startDownload.tryEmit(status.fingerprint)
                }
            }
            result.onFailure { e ->
                Logger.w("MainViewModel", "checkForUpdate: failed: $e")
            }
            Logger.d("MainViewModel", "checkForUpdate: done")
        }
    }

    /**
     * Registra la fingerprint e il downloadId del download avviato.
     */
    fun onDownloadStarted(fingerprint: String, downloadId: Long) {
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "onDownloadStarted: fingerprint=$fingerprint downloadId=$downloadId")
            val result = runCatching {
                // Failures are only logged; the caller gets no result either way.
                updateRepository.markDownloadStarted(fingerprint, downloadId)
            }
            result.onFailure { e ->
                Logger.w("MainViewModel", "onDownloadStarted: markDownloadStarted failed: $e")
            }
        }
    }

    /**
     * Segna il download dell'aggiornamento come completato.
     */
    fun onDownloadComplete() {
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "onDownloadComplete: marking download complete")
            val result = runCatching {
                // Failures are only logged; nothing is retried.
                updateRepository.markDownloadComplete()
            }
            result.onFailure { e ->
                Logger.w("MainViewModel", "onDownloadComplete: markDownloadComplete failed: $e")
            }
        }
    }

    /**
     * onDone receives the removed count only on success and runs on the main dispatcher that
     * viewModelScope uses; on failure it is never called.
     */
    fun purgeUndecryptableMessages(onDone: (Int) -> Unit = {}) {
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "purgeUndecryptableMessages: start")
            val result = runCatching {
                messageRepository.purgeUndecryptableMessages()
            }
            result.onSuccess { count ->
                Logger.d("MainViewModel", "purgeUndecryptableMessages: removed=$count")
                onDone(count)
            }
            result.onFailure { e ->
                Logger.w("MainViewModel", "purgeUndecryptableMessages: failed: $e")
            }
        }
    }

    /**
     * Segna l'aggiornamento come visto dall'utente.
     */
    fun acknowledgeUpdate() {
        viewModelScope.launch(eh) {
            // Failures are only logged; nothing is retried.
            runCatching { updateRepository.acknowledgeUpdate() }
                .onFailure { Logger.w("MainViewModel", "acknowledgeUpdate failed: $it") }
        }
    }

    // ── Session ───────────────────────────────────────────────────────

    internal suspend fun checkSession() {
        // Four outcomes: no session gives Unauthenticated; an exception gives Authenticated on
        // cached data; a rejection tries a silent relogin; acceptance gives Authenticated and
        // starts the follow-up work below.
        Logger.d("MainViewModel", "checkSession: start")
        val session = client.session()
        // Null and blank are both treated as no session, without contacting the server.
        if (session.isNullOrBlank()) {
            Logger.d("MainViewModel", "checkSession: no session → Unauthenticated")
            _authState.value = AuthState.Unauthenticated
            return
        }

        Logger.d("MainViewModel", "checkSession: verifying session with server")
        // Distingui "verificato e scaduto" (Result.success(false)) da "irraggiungibile" (Result.failure).
        // Se il server rifiuta la sessione, è verificato = token scaduto.
        // Se è un errore di rete/connessione, è irraggiungibile; assumere valido.
        val verifyResult = runCatching {
            val pkt = JSONObject().apply {
                put(".command", "cmdGetSessionUser")
                put("session", session)
            }
            val resp = client.send(pkt)
            // Acceptance needs both status "ok" and a true result. For example, a reply with
            // status "ok" and result false counts as a rejection and leads to the relogin path. An
            // exception from send, or from the dataStore edit below, counts as unreachable.
            val ok = resp.optString(".status") == "ok" && resp.optBoolean("result")
            if (ok) {
                val email = resp.optString("user")
                // Blank text and the literal text null never overwrite the stored email; a valid
                // email is stored lowercased, so every reader of KEY_CURRENT_EMAIL sees one
                // casing.
                if (email.isNotBlank() && email != "null") {
                    dataStore.edit { prefs -> prefs[KEY_CURRENT_EMAIL] = email.lowercase() }
                }
            }
            ok
        }

        // This offline path returns before FCM registration, the repair chain and per-user init,
        // so those wait for a later successful checkSession.
        if (verifyResult.isFailure) {
            // Server irraggiungibile: assumi valido finché non siamo online
            Logger.w("MainViewModel", "checkSession: network failure (${verifyResult.exceptionOrNull()}) — staying Authenticated with cached data")
            _authState.value = AuthState.Authenticated
            return
        }

        if (!verifyResult.getOrThrow()) {
            // Server ha rifiutato la sessione: tenta re-login silenzioso
            // con le credenziali salvate.
            Logger.w("MainViewModel", "checkSession: server rejected session — attempting silent relogin")
            // This is the client's refreshSession, not the view model's refreshSession.
            val relogged = client.refreshSession()
            if (relogged) {
                Logger.d("MainViewModel", "checkSession: silent relogin succeeded → Authenticated")
                _authState.value = AuthState.Authenticated
            } else {
                // Relogin fallito: lo stato resta invariato.
                Logger.w("MainViewModel", "checkSession: silent relogin failed — leaving state as-is, will retry")
                Logger.d("MainViewModel", "checkSession: done")
                // authState is left as it was, which is Loading on the first check after start.
                return
            }
        }

        // Reached both when the server accepted the session and after a successful silent relogin.
        Logger.d("MainViewModel", "checkSession: server says OK → Authenticated")
        _authState.value = AuthState.Authenticated
        viewModelScope.launch(eh) { FcmTokenRegistration(this@MainViewModel).run() }

        // ── Operazioni su IO — non blocca checkSession/bootstrap ──────────────────
        viewModelScope.launch(eh + Dispatchers.IO) {
            Logger.d("MainViewModel", "checkSession/io: start")

            // When ensureUserHash yields null, migrateUserHash is skipped and the chain continues.
            client.ensureUserHash()?.let { userHash ->
                chatRepository.migrateUserHash(userHash)
                Logger.d("MainViewModel", "checkSession/io: userHash ensured len=${userHash.length}, migrateUserHash done")
            }
            chatRepository.migrateForProtocolV2()
            chatRepository.rescueOrphanMemberChats()
            chatRepository.rewriteSnapsByNewKey()
            chatRepository.rebuildKeysFromSnaps()
            chatRepository.pushSnapsToKeys()
            chatRepository.initSymmetricKeys()
            chatRepository.pruneCreatedKeys()
            chatRepository.refreshChatMembers()
            messageRepository.backfillSenderNames()
            chatRepository.repairNullMembers()
            chatRepository.backfillPeerEmails()
            chatRepository.backfillDmSymKey()
            chatRepository.healDroppedChats()
            chatRepository.logOrphanChatsAtStartup()
            // Rimuovi chat DM duplicate per lo stesso peer
            val dupGroupIds = chatRepository.detectAndPurgeDmDuplicates()
            // Keys are deleted only for the group ids that were purged as duplicates.
            if (dupGroupIds.isNotEmpty()) {
                Logger.d("MainViewModel", "checkSession/io: deleteGroupKeys purged=${dupGroupIds.size}")
                chatRepository.deleteGroupKeys(dupGroupIds)
            }
            Logger.d("MainViewModel", "checkSession/io: done")
        }

        // Each first() takes a fresh snapshot, so the email stored during verification is visible
        // here.
        val email    = dataStore.data.first()[KEY_CURRENT_EMAIL]
        val password = dataStore.data.first()[KEY_PASSWORD]
        Logger.d("MainViewModel", "checkSession: email=${email != null} password=${password != null}")

        // Guard: se email è la stringa letterale "null" non chiamare initForUser;
        // la sessione resta intatta.
        if (email == "null") {
            Logger.w("MainViewModel", "checkSession: KEY_CURRENT_EMAIL is corrupted (\"null\") — skipping initForUser, leaving session intact")
            return
        }

        // InitForUserTask starts only when both values are stored; otherwise checkSession ends
        // without per-user init.
        if (email != null && password != null) {
            viewModelScope.launch(eh) {
                InitForUserTask(this@MainViewModel, email, password).run()
            }
        }
        Logger.d("MainViewModel", "checkSession: done")
    }

    /**
     * Invocato quando la sessione scade: cancella le credenziali da DataStore,
     * chiude la sessione delle chiavi e passa a Unauthenticated.
     */
    fun onSessionExpired() {
        // Both cleanup steps run even if the first fails, and authState becomes Unauthenticated
        // regardless.
        Logger.w("MainViewModel", "onSessionExpired: called")
        viewModelScope.launch(eh) {
            Logger.d("MainViewModel", "onSessionExpired: clearing credentials in dataStore")
            // Clears every preference, including KEY_PASSWORD. Removing KEY_CURRENT_EMAIL also
            // makes the init collector cancel the active-call watcher.
            runCatching { dataStore.edit { it.clear() } }
                .onFailure { Logger.e("MainViewModel", "onSessionExpired: dataStore.edit failed: $it") }
            Logger.d("MainViewModel", "onSessionExpired: calling keyRepository.clearSession")
            runCatching { keyRepository.clearSession() }
                .onFailure { Logger.e("MainViewModel", "onSessionExpired: keyRepository.clearSession failed: $it") }
            _authState.value = AuthState.Unauthenticated
            Logger.d("MainViewModel", "onSessionExpired: done, state=Unauthenticated")
        }
    }
}
