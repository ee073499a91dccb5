package com.priveno.chat.data.sync

import com.priveno.chat.data.db.dao.ChatDao
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.repository.MessageRepository
import com.priveno.chat.data.repository.PresenceRepository
import com.priveno.chat.data.repository.ReadReceiptRepository
import com.priveno.chat.data.repository.SyncRepository
import com.priveno.chat.data.upload.UploadManager
import com.priveno.chat.notifications.NotificationHelper
import com.priveno.chat.util.Logger
import java.util.Collections
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val TAG = "SyncManager"

// Session refresh every 20 minutes
private const val SESSION_REFRESH_INTERVAL_MS = 20 * 60 * 1_000L
// Poll chat messages every 1 s
private const val CHAT_POLL_INTERVAL_MS = 1_000L
// Poll call signaling every 2 s
private const val CALL_POLL_INTERVAL_MS = 2_000L
// Grace period for call events, in seconds
private const val CALL_GRACE_SECONDS = 30L

@Singleton
class SyncManager @Inject constructor(
    private val syncRepository: SyncRepository,
    private val presenceRepository: PresenceRepository,
    private val callRepository: CallRepository,
    private val notificationHelper: NotificationHelper,
    private val chatDao: ChatDao,
    private val messageRepository: MessageRepository,
    private val authRepository: AuthRepository,
    private val readReceiptRepository: ReadReceiptRepository,
    private val uploadManager: UploadManager,
) {

    private var listPollJob: Job? = null
    private var chatPollJob: Job? = null
    private var callPollJob: Job? = null

    // Track which chat is open so the list poller doesn't double-sync it
    @Volatile private var currentPollChatId: String? = null

    // Active calls: keyed by chatId
    private val _activeCalls = MutableStateFlow<Map<String, CallRepository.CallInfo>>(emptyMap())
    val activeCalls: StateFlow<Map<String, CallRepository.CallInfo>> = _activeCalls.asStateFlow()

    // Seen call timestamps per group: "groupId:ts" — notifies only on first appearance
    private val seenCallKeys: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    // Groups where user declined → suppress notification until this time (ms)
    private val declinedUntil = mutableMapOf<String, Long>()

    // Incoming calls we notified for, per group, to detect missed calls
    private val pendingIncomingCalls = mutableMapOf<String, CallRepository.CallInfo>()  // groupId → CallInfo

    // Groups where the user actively answered the call (prevents "Missed Call" after answering)
    private val answeredCalls = Collections.synchronizedSet(mutableSetOf<String>())

    // Activity tracking for adaptive polling interval
    @Volatile private var lastChatActivityMs = 0L

    // Chat-list polling with an adaptive interval: outbox, session refresh, heartbeat, syncAll, message and call sync
    fun startListPolling(scope: CoroutineScope) {
        // Cancelling first keeps a repeated start from leaving two loops polling.
        listPollJob?.cancel()
        listPollJob = scope.launch(Dispatchers.IO) {
            var nullSenderRepairDone = false
            while (isActive) {
                if (!nullSenderRepairDone) {
                    val myId = authRepository.getCurrentUserId().first()
                    // A blank id or the literal "null" means no user yet. The repair is retried
                    // each cycle until a real id shows up, then it runs only once per polling job.
                    if (!myId.isNullOrBlank() && myId != "null") {
                        runCatching { messageRepository.repairNullSenderMessages() }
                            .onFailure { Logger.w("SyncManager", "repairNullSenderMessages failed: $it") }
                            .onSuccess  { Logger.d("SyncManager", "repairNullSenderMessages done") }
                        nullSenderRepairDone = true
                    }
                }
                runSyncCycle(currentPollChatId)

                // Adaptive interval: fast when active, relaxed when idle
                val idleMs = if (lastChatActivityMs > 0) System.currentTimeMillis() - lastChatActivityMs else 0L
                val interval = when {
                    idleMs < 60_000L  -> 5_000L
                    idleMs < 300_000L -> 15_000L
                    else -> 30_000L
                }
                delay(interval)
            }
        }

        // Dedicated call detection poll every 2s, independent of the list poll interval
        callPollJob?.cancel()
        callPollJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // syncCalls catches its own errors, so this loop keeps running after a failed
                // poll.
                syncCalls()
                delay(CALL_POLL_INTERVAL_MS)
            }
        }
    }

    // Fast chat-specific polling (1s) while a chat is open.
    // syncBlock decides whether to do a full reload or a fast incremental sync.
    fun startChatPolling(scope: CoroutineScope, chatId: String, syncBlock: suspend () -> Unit) {
        // This is set before launching so the next list cycle already skips this chat.
        currentPollChatId = chatId
        lastChatActivityMs = System.currentTimeMillis()
        // Only one chat poll runs at a time. Opening another chat replaces the previous loop.
        chatPollJob?.cancel()
        chatPollJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Failures are only logged so one bad heartbeat or sync doesn't end the 1s loop.
                runCatching { presenceRepository.sendHeartbeat() }
                    .onFailure { Logger.w("SyncManager", "heartbeat failed (chat poll): $it") }
                runCatching { syncBlock() }
                    .onFailure { Logger.w("SyncManager", "syncBlock failed: $it") }
                delay(CHAT_POLL_INTERVAL_MS)
            }
        }
    }

    fun recordActivity() { lastChatActivityMs = System.currentTimeMillis() }

    suspend fun syncCalls() {
        runCatching {
            val activeCalls = callRepository.getAllActiveCalls().toMutableMap()

            val nowSec = System.currentTimeMillis() / 1000
            // Cross-check calls older than 30s: drop those whose room is no longer active
            for ((groupId, callInfo) in activeCalls.toMap()) {
                // Call ts is in seconds, like nowSec. A call is cross-checked only once it is 30s
                // old, e.g. ts 1000 and now 1031 gives 31, so its room is checked. Younger calls
                // are trusted as listed, which saves one room lookup per call every 2s.
                if (nowSec - callInfo.ts >= CALL_GRACE_SECONDS) {
                    val roomAlive = callRepository.isRoomActive(callInfo.roomId)
                    if (!roomAlive) {
                        activeCalls.remove(groupId)
                    }
                }
            }

            // Clear seen keys for calls that are no longer active (call ended)
            val stillActive = activeCalls.map { (groupId, callInfo) -> "$groupId:${callInfo.ts}" }.toSet()
            // Keys include the call ts, so a new call in the same group gets a new key and alerts
            // again. Keys for ended calls are dropped so the set doesn't grow without bound.
            seenCallKeys.retainAll(stillActive)

            // Cancel call UI when all calls have ended
            if (activeCalls.isEmpty()) {
                notificationHelper.cancelCallNotification()
            }

            val myId = authRepository.getCurrentUserId().first()

            // Missed call detection: pendingIncomingCalls entries whose call disappeared
            // without being answered → notify as missed
            for ((groupId, pendingInfo) in pendingIncomingCalls.toMap()) {
                if (!activeCalls.containsKey(groupId) && !answeredCalls.contains(groupId)) {
                    val chat = chatDao.getById(groupId)
                    val otherPeerName = chat?.peerDisplayName ?: groupId
                    runCatching { chatDao.markMissedCall(groupId, pendingInfo.ts, pendingInfo.from) }
                    notificationHelper.notifyMissedCall(groupId, otherPeerName, pendingInfo.from)
                    Logger.d("SyncManager", "missed call in $groupId from ${pendingInfo.from}")
                }
                // A pending entry is dropped once its call is gone, whether missed or answered. It
                // stays while the call is still listed, so it is checked again on the next poll.
                if (!activeCalls.containsKey(groupId)) pendingIncomingCalls.remove(groupId)
            }
            // Purge answeredCalls entries for groups that no longer have an active call
            answeredCalls.removeAll { !activeCalls.containsKey(it) }

            for ((groupId, callInfo) in activeCalls) {
                val key = "$groupId:${callInfo.ts}"
                if (!seenCallKeys.contains(key)) {
                    // The key is recorded even for our own or declined calls. Once the 3s decline
                    // window ends, the same call does not alert again while it stays listed.
                    seenCallKeys.add(key)
                    if (callInfo.from != myId && !isDeclined(groupId)) {
                        val chat = chatDao.getById(groupId)
                        val otherPeerName = chat?.peerDisplayName ?: groupId
                        notificationHelper.notifyIncomingCall(
                            otherPeerName, callInfo.from, callInfo.roomId, callInfo.mode, groupId, callInfo.callId
                        )
                        // Record so we can detect a missed call if the call disappears
                        pendingIncomingCalls[groupId] = callInfo
                    }
                }
            }

            // Publish the updated active calls
            _activeCalls.value = activeCalls
        }
    }

    // One sync cycle: outbox flush, session refresh, heartbeat, syncAll, message sync,
    // call sync and stale-notification cleanup.
    private suspend fun runSyncCycle(skipChatId: String?) {
        val myId = authRepository.getCurrentUserId().first()

        // Resend any outbox messages that are still pending, then resubmit pending uploads
        if (!myId.isNullOrBlank() && myId != "null") {
            runCatching { messageRepository.flushOutbox(myId) }
                .onFailure { Logger.w("SyncManager", "flushOutbox failed: $it") }
            uploadManager.resubmitPending(myId)
        }

        // Refresh the session at most every 20 min, independently of this loop's frequency.
        val nowMs = System.currentTimeMillis()
        // lastSessionRefreshMs starts at 0, so the first cycle always refreshes.
        if (nowMs - lastSessionRefreshMs >= SESSION_REFRESH_INTERVAL_MS) {
            Logger.d("SyncManager", "refreshSession start")
            runCatching { authRepository.refreshSession() }
                .onFailure { Logger.w("SyncManager", "refreshSession failed: $it") }
                .onSuccess { Logger.d("SyncManager", "refreshSession done") }
            // This is set even when the refresh failed, so a failed refresh is retried only after
            // another 20 min.
            lastSessionRefreshMs = nowMs
        }

        Logger.d("SyncManager", "heartbeat start")
        runCatching { presenceRepository.sendHeartbeat() }
            .onFailure { Logger.w("SyncManager", "heartbeat failed: $it") }
            .onSuccess { Logger.d("SyncManager", "heartbeat done") }

        Logger.d("SyncManager", "syncAll start")
        runCatching { syncRepository.syncAll() }
            .onFailure { Logger.w("SyncManager", "syncAll failed: $it") }
            .onSuccess { Logger.d("SyncManager", "syncAll done") }

        // Message sync for every chat except the one handled by chat polling
        Logger.d("SyncManager", "chatSync start")
        runCatching {
            val allChats = chatDao.getAll()
            for (chat in allChats) {
                // The open chat is synced by the 1s chat poll, so syncing it here would fetch it
                // twice.
                if (chat.id == skipChatId) continue
                messageRepository.syncMessages(chat.id)
            }
        }.onFailure { Logger.w("SyncManager", "chat sync failed: $it") }.onSuccess { Logger.d("SyncManager", "chatSync done") }

        // Incoming call detection
        runCatching { syncCalls() }
            .onFailure { Logger.w("SyncManager", "syncCalls failed: $it") }

        // Cancel stale message notifications when another device already read the chat.
        // If our latestReadTs ≥ the chat's lastMessageAt we're fully caught up — the pending
        // notification is stale.
        if (!myId.isNullOrBlank() && myId != "null") {
            for (chatId in notificationHelper.pendingMessageChatIds()) {
                runCatching {
                    val receipts = readReceiptRepository.syncReadReceipts(chatId)
                    val latestReadTs = receipts[myId] ?: 0L
                    val chatEntity = chatDao.getById(chatId)
                    val lastMsgTs = chatEntity?.lastMessageAt ?: 0L
                    // A ts of 0 means no receipt or no message is known, so the notification is
                    // kept rather than cancelled.
                    if (latestReadTs > 0L && lastMsgTs > 0L && latestReadTs >= lastMsgTs) {
                        Logger.d("SyncManager", "cancelling stale notification for $chatId (read on another device)")
                        notificationHelper.cancelMessageNotification(chatId)
                        chatDao.clearUnread(chatId)
                    }
                }.onFailure { Logger.w("SyncManager", "read-receipt check for $chatId: $it") }
            }
        }
    }

    // Immediate full cycle
    fun forceSyncNow(scope: CoroutineScope) {
        // This job is not stored, so stopAll does not cancel a cycle already started here. It may
        // run at the same time as the list loop's own cycle.
        scope.launch(Dispatchers.IO) { runSyncCycle(currentPollChatId) }
    }

    fun stopListPolling() {
        listPollJob?.cancel()
        listPollJob = null
        callPollJob?.cancel()
        callPollJob = null
    }

    fun stopChatPolling() {
        chatPollJob?.cancel()
        chatPollJob = null
        // Clearing this hands the chat back to the list poller's message sync.
        currentPollChatId = null
    }

    fun stopAll() {
        stopListPolling()
        stopChatPolling()
    }

    // Remove a call from the active set and forget its seen keys
    fun removeActiveCall(groupId: String) {
        // A new map is assigned so the StateFlow sees a changed value and emits.
        _activeCalls.value = _activeCalls.value.toMutableMap().also { it.remove(groupId) }
        seenCallKeys.removeAll { it.startsWith("$groupId:") }
    }

    // Mark a group's call as declined — suppress the notification for the next 3 seconds
    // so the sync poll cycle doesn't re-alert the user for a call they just dismissed
    fun markDeclined(groupId: String) {
        // For example, declining at t=10_000 suppresses alerts until t=13_000.
        declinedUntil[groupId] = System.currentTimeMillis() + 3_000L
        pendingIncomingCalls.remove(groupId)
        removeActiveCall(groupId)
    }

    // Mark a group's call as answered — prevents missed call notification
    fun markAnswered(groupId: String) {
        answeredCalls.add(groupId)
        pendingIncomingCalls.remove(groupId)
    }

    // Timestamp of the last session refresh, so the list loop doesn't refresh on every cycle.
    @Volatile private var lastSessionRefreshMs: Long = 0L

    /**
     * A group never declined reads as 0, so this returns false.
     */
    fun isDeclined(groupId: String): Boolean =
        System.currentTimeMillis() < (declinedUntil[groupId] ?: 0L)

    // Mark a call as "already seen" so syncCalls won't fire a notification for it.
    fun markCallSeen(groupId: String, ts: Long) {
        seenCallKeys.add("$groupId:$ts")
    }
}
