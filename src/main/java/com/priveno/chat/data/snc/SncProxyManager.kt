package com.priveno.chat.data.snc

import android.content.Context
import com.priveno.chat.util.Hosts
import com.priveno.chat.util.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton

/** NORMAL: the server answers directly. The other states belong to the proxy (SNC) path. */
enum class SncStatus { NORMAL, CONNECTING, CONNECTED, LOGIN_REQUIRED, ERROR }

enum class ConnMode { DIRECT, PROXY }

/**
 * Connection mode and status. While the server answers directly the mode is DIRECT; when it
 * stops answering the app switches to the proxy, which needs a VK web token: without one it asks
 * for a VK login ([vkLoginRequiredFlow]); [onVkLoginResult] hands the token in.
 */
@Singleton
class SncProxyManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val prefs = context.getSharedPreferences("snc", Context.MODE_PRIVATE)
    private val _status = MutableStateFlow(SncStatus.NORMAL)
    private val _mode = MutableStateFlow(ConnMode.DIRECT)
    private val _vkLoginRequired = MutableStateFlow(false)
    val statusFlow: StateFlow<SncStatus> = _status
    val modeFlow: StateFlow<ConnMode> = _mode
    val vkLoginRequiredFlow: StateFlow<Boolean> = _vkLoginRequired

    private var started = false

    /** Checks every [PROBE_INTERVAL_MS], from [PROBE_INTERVAL_MS] after start, whether the server answers directly. */
    fun start() {
        if (started) return
        started = true
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (isActive) {
                delay(PROBE_INTERVAL_MS)
                onProbe(serverAnswers())
            }
        }
    }

    fun onProbe(direct: Boolean) {
        if (direct) {
            _mode.value = ConnMode.DIRECT
            _vkLoginRequired.value = false
            _status.value = SncStatus.NORMAL
            return
        }
        _mode.value = ConnMode.PROXY
        val token = prefs.getString(KEY_WEB_TOKEN, null)
        if (token == null) {
            if (_status.value != SncStatus.ERROR) {
                _status.value = SncStatus.LOGIN_REQUIRED
                _vkLoginRequired.value = true
            }
        } else if (_status.value != SncStatus.CONNECTED) {
            _status.value = SncStatus.CONNECTED
        }
    }

    fun onVkLoginResult(token: String?) {
        Logger.d(TAG, "onVkLoginResult: ${if (token == null) "cancelled" else "token received"}")
        _vkLoginRequired.value = false
        if (token == null) {
            _status.value = SncStatus.ERROR
            return
        }
        prefs.edit().putString(KEY_WEB_TOKEN, token).apply()
        _status.value = SncStatus.CONNECTED
    }

    private fun serverAnswers(): Boolean = runCatching {
        val conn = URL(Hosts.url(SERVER_URL)).openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        try { conn.responseCode > 0 } finally { conn.disconnect() }
    }.getOrDefault(false)

    private companion object {
        const val TAG = "SncProxyManager"
        const val KEY_WEB_TOKEN = "vk_web_token"
        const val PROBE_INTERVAL_MS = 30_000L
        const val SERVER_URL = "https://reforce.example/api"
    }
}
