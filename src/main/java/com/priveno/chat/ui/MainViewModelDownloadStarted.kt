package com.priveno.chat.ui

import androidx.lifecycle.viewModelScope

import com.priveno.chat.util.Logger

import kotlinx.coroutines.launch

private const val TAG = "MainViewModel"

/**
 * Records that an update download has started. Thin wrapper
 * around `UpdateRepository.markDownloadStarted` with logging.
 */
internal fun MainViewModel.onDownloadStarted(
    fingerprint: String,
    downloadId: Long
) {
    viewModelScope.launch {
        Logger.d(TAG, "onDownloadStarted: fingerprint=$fingerprint downloadId=$downloadId")
        // A failure is logged and swallowed, so it never reaches the scope's exception handler and
        // the caller gets no signal.
        runCatching { updateRepository.markDownloadStarted(fingerprint, downloadId) }
            .onFailure { Logger.w(TAG, "onDownloadStarted: markDownloadStarted failed: $it") }
    }
}
