/*
 * Tracks whether a newer APK is on the update server and how far its download has got, keeping all
 * state in DataStore preferences. A HEAD request yields a fingerprint built from content length
 * and Last-Modified, which checkForUpdate compares with the stored baseline, downloaded and
 * pending fingerprints. Callers record a started download, promote it to downloaded when it
 * completes, then acknowledge it, which makes it the new baseline. Each promotion clears the keys
 * of the previous stage.
 */
package com.priveno.chat.data.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.priveno.chat.util.Hosts
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

@Singleton
class UpdateRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>
) {
    sealed class Status {
        object UpToDate : Status()
        data class DownloadNeeded(val fingerprint: String) : Status()
        object DownloadPending : Status()
    }

    /** Flow that emits true when an APK has been downloaded and is ready to install. */
    val updateReady: Flow<Boolean> = dataStore.data.map { prefs ->
        val downloaded = prefs[KEY_APK_DOWNLOADED_FINGERPRINT]
        // True only while a downloaded fingerprint exists and differs from the baseline;
        // acknowledgeUpdate removes it, so this turns false again.
        downloaded != null && downloaded != prefs[KEY_APK_FINGERPRINT]
    }

    /** Checks the server for a new APK via HEAD request. Never throws. */
    suspend fun checkForUpdate(): Status = withContext(Dispatchers.IO) {
        try {
            val conn = URL(Hosts.url(APK_URL)).openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.connect()

            // An unknown length (reported as -1) or zero becomes an empty string, so only a
            // positive length adds to the fingerprint.
            val contentLength = conn.contentLengthLong.takeIf { it > 0 }?.toString() ?: ""
            val lastModified = conn.getHeaderField("Last-Modified") ?: ""
            conn.disconnect()

            // With neither header there is nothing to compare, so a meaningless "|" fingerprint is
            // never stored or matched.
            if (contentLength.isEmpty() && lastModified.isEmpty()) return@withContext Status.UpToDate

            // For example, a 1048576-byte file with no Last-Modified header gives "1048576|".
            val fingerprint = "$contentLength|$lastModified"
            val prefs = dataStore.data.first()
            val lastKnown = prefs[KEY_APK_FINGERPRINT]

            // Branch order matters: a file already downloaded reports UpToDate before the pending
            // check, so it is not fetched again.
            when {
                // The first successful check only records a baseline, so a fresh install never
                // reports an update.
                lastKnown == null -> {
                    // No stored fingerprint yet — store baseline silently, no update
                    dataStore.edit { it[KEY_APK_FINGERPRINT] = fingerprint }
                    Status.UpToDate
                }
                fingerprint == lastKnown -> Status.UpToDate
                fingerprint == prefs[KEY_APK_DOWNLOADED_FINGERPRINT] -> Status.UpToDate
                fingerprint == prefs[KEY_APK_PENDING_FINGERPRINT] -> Status.DownloadPending
                else -> Status.DownloadNeeded(fingerprint)
            }
        } catch (_: Throwable) {
            // Network, parsing and DataStore failures all report UpToDate, which keeps the
            // never-throws promise.
            Status.UpToDate
        }
    }

    /**
     * Overwrites any earlier pending fingerprint and ID, so only the latest started download is
     * tracked.
     */
    suspend fun markDownloadStarted(fingerprint: String, downloadId: Long) {
        dataStore.edit {
            it[KEY_APK_PENDING_FINGERPRINT] = fingerprint
            it[KEY_APK_PENDING_DOWNLOAD_ID] = downloadId
        }
    }

    suspend fun markDownloadComplete() {
        val prefs = dataStore.data.first()
        // Returns without change if either pending value is missing, leaving downloaded state as
        // it was.
        val pendingFingerprint = prefs[KEY_APK_PENDING_FINGERPRINT] ?: return
        val pendingId = prefs[KEY_APK_PENDING_DOWNLOAD_ID] ?: return
        dataStore.edit {
            it[KEY_APK_DOWNLOADED_FINGERPRINT] = pendingFingerprint
            it[KEY_APK_DOWNLOADED_DOWNLOAD_ID] = pendingId
            it.remove(KEY_APK_PENDING_FINGERPRINT)
            it.remove(KEY_APK_PENDING_DOWNLOAD_ID)
        }
    }

    /**
     * Lets a download-completion handler ignore IDs that are not the recorded pending download.
     */
    suspend fun isOurPendingDownload(downloadId: Long): Boolean {
        return dataStore.data.first()[KEY_APK_PENDING_DOWNLOAD_ID] == downloadId
    }

    suspend fun getReadyDownloadId(): Long? =
        dataStore.data.first()[KEY_APK_DOWNLOADED_DOWNLOAD_ID]

    suspend fun acknowledgeUpdate() {
        // If nothing is downloaded, the baseline is left unchanged.
        val readyFingerprint = dataStore.data.first()[KEY_APK_DOWNLOADED_FINGERPRINT] ?: return
        dataStore.edit {
            it[KEY_APK_FINGERPRINT] = readyFingerprint
            it.remove(KEY_APK_DOWNLOADED_FINGERPRINT)
            it.remove(KEY_APK_DOWNLOADED_DOWNLOAD_ID)
        }
    }

    companion object {
        const val APK_URL = "https://updates.example/app.apk"
        private val KEY_APK_FINGERPRINT = stringPreferencesKey("apk_fingerprint_v2")
        private val KEY_APK_PENDING_FINGERPRINT = stringPreferencesKey("apk_pending_fingerprint_v2")
        private val KEY_APK_PENDING_DOWNLOAD_ID = longPreferencesKey("apk_pending_download_id_v2")
        private val KEY_APK_DOWNLOADED_FINGERPRINT = stringPreferencesKey("apk_downloaded_fingerprint_v2")
        private val KEY_APK_DOWNLOADED_DOWNLOAD_ID = longPreferencesKey("apk_downloaded_download_id_v2")
    }
}
