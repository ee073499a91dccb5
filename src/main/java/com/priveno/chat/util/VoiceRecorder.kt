/*
 * Records microphone audio as AAC in an MPEG-4 temp file in the cache directory, polls a caller
 * predicate until it asks to stop or the coroutine is cancelled, then returns the file's bytes as
 * base64 and deletes the file. The recorder and file are kept in fields that each call overwrites.
 */
package com.priveno.chat.util

import android.content.Context
import android.media.MediaRecorder
import android.util.Base64
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class VoiceRecorder(private val context: Context) {

    companion object {
        const val FORMAT = "m4a"
        private const val POLL_INTERVAL_MS = 100L
    }

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    /**
     * Records audio until [shouldStop] returns true, then stops and returns base64-encoded M4A.
     * Returns null if recording failed or produced no data.
     * The [shouldStop] predicate is polled every [POLL_INTERVAL_MS] ms.
     */
    suspend fun recordUntilStop(shouldStop: () -> Boolean): String? {
        // createTempFile picks a unique name, so successive recordings do not collide.
        val file = File.createTempFile("voice_", ".$FORMAT", context.cacheDir)
        outputFile = file

        val r = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
        }
        recorder = r

        try {
            r.prepare()
            r.start()
        } catch (e: Exception) {
            Logger.e("VoiceRecorder", "start failed", e)
            cleanup()
            return null
        }

        try {
            // With a 100 ms poll, a stop request is noticed up to about 100 ms late; a
            // cancellation during delay throws and still runs the finally block.
            while (currentCoroutineContext().isActive && !shouldStop()) {
                delay(POLL_INTERVAL_MS)
            }
        } finally {
            // stop can throw when no audio was captured, and runCatching lets release still run.
            runCatching { r.stop() }
            runCatching { r.release() }
            recorder = null
            // A cancelled recording leaves no file behind.
            if (!currentCoroutineContext().isActive) cleanup()
        }

        // A missing or empty file yields null; otherwise the bytes are read before cleanup deletes
        // the file.
        return if (file.exists() && file.length() > 0) {
            val bytes = file.readBytes()
            cleanup()
            if (bytes.isEmpty()) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
        } else {
            cleanup()
            null
        }
    }

    private fun cleanup() {
        outputFile?.delete()
        outputFile = null
    }
}
