/*
 * Uploads a local or content URI to remote storage through ReForceClient and returns a
 * MessageAttachment with the stored paths, or null on failure. upload resolves a MIME type and
 * sends videos down the chunked path and everything else down a single-write path. The
 * single-write path reads the whole file into memory, stores it under chats/<chatId>/files with a
 * random name, and for images also stores a resized thumbnail. Videos are first compressed to 320
 * px height with a Media3 Transformer, written in 20 MiB parts, joined by client.concat, and given
 * a thumbnail taken from the compressed file. onProgress reports (-1,-1) while compressing, chunk
 * counts while writing, and (1,1) when done.
 */
package com.priveno.chat.data.api

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.priveno.chat.data.model.MessageAttachment
import com.priveno.chat.util.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.URLConnection
import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Singleton
class AttachmentUploader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: ReForceClient,
) {
    companion object {
        /** Max bytes per chunk when uploading compressed videos. */
        private const val VIDEO_CHUNK_BYTES = 20 * 1024 * 1024
    }
    /** Returns (filename, mime) for [uri]. */
    fun getFileInfo(uri: Uri): Pair<String, String> {
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val name = getFileName(uri) ?: "file"
        return name to mime
    }

    suspend fun upload(
        uri: Uri,
        chatId: String,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): MessageAttachment? = withContext(Dispatchers.IO) {
        // Exceptions from either path, including client calls and stream I/O, are logged and
        // turned into null, so callers see one null result for thrown and reported failures alike.
        runCatching {
            // A copy in pending_attachments (file://) has no provider type: its extension tells it
            val mime = context.contentResolver.getType(uri) ?: uri.lastPathSegment?.let(URLConnection::guessContentTypeFromName) ?: "application/octet-stream"
            val name = getFileName(uri) ?: "file"
            // Only a "video" result takes the chunked path, so audio is uploaded in one write like
            // any other file; for example "application/pdf" maps to "file".
            val type = mimeToType(mime)
            Logger.d("Upload", "Starting upload: name=$name mime=$mime type=$type")
            if (type == "video") {
                uploadVideo(uri, name, mime, onProgress)
            } else {
                uploadRegular(uri, name, mime, chatId, type, onProgress)
            }
        }.onFailure { e ->
            Logger.e("Upload", "upload() threw", e)
        }.getOrNull()
    }

    // ── Regular (non-video) upload ─────────────────────────────────────────────

    private suspend fun uploadRegular(
        uri: Uri,
        name: String,
        mimeType: String,
        chatId: String,
        type: String,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): MessageAttachment? {
        // Examples: "Report.PDF" gives "pdf", "README" with no dot gives "bin", and a longer
        // extension is cut to 8 characters.
        val ext = name.substringAfterLast('.', "bin").lowercase().take(8)
        // The same 12-hex-character id names the thumbnail below, so a file and its thumbnail
        // share a prefix.
        val uuid = UUID.randomUUID().toString().replace("-", "").take(12)
        val storagePath = "chats/$chatId/files/$uuid.$ext"

        // The entire file is held in memory for both the write and the image encoding; a null
        // stream ends the upload with null.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val writeOk = client.writeFile(storagePath, bytes)
        if (!writeOk) return null
        // There is only one write, so progress jumps straight to 1 of 1.
        onProgress(1, 1)

        if (type != "image") {
            // Returned paths carry a leading "/", which the paths passed to writeFile do not.
            return MessageAttachment(type, "/$storagePath", name)
        }

        // Image: generate a small thumbnail
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // A failed resize still counts as a successful upload, just without a thumbnail URL.
        val thumb = client.resizeImage(base64, 128, 128)
        if (thumb == null) return MessageAttachment(type, "/$storagePath", name, null)

        val thumbPath = "chats/$chatId/files/${uuid}_thumb.jpg"
        val thumbBytes = Base64.decode(thumb, Base64.NO_WRAP)
        // A failed thumbnail write likewise only leaves thumbUrl null.
        val thumbUrl = if (client.writeFile(thumbPath, thumbBytes)) "/$thumbPath" else null

        return MessageAttachment(type, "/$storagePath", name, thumbUrl)
    }

    // ── Video upload: compress to 320p → chunk → concat → thumbnail ────────────

    private suspend fun uploadVideo(
        uri: Uri,
        name: String,
        mimeType: String,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): MessageAttachment? {
        // The storage folder is keyed by a hash of this email, so without it the upload stops
        // before any compression; Logger.e(...).let { null } logs and then yields null for the
        // return.
        val email = client.getCurrentEmail()
            ?: return Logger.e("Upload", "uploadVideo: no current user email").let { null }

        // (-1,-1) is a sentinel meaning the total is not yet known.
        onProgress(-1, -1) // signal compression phase to UI

        // 1. Compress to 320p
        Logger.d("Upload", "Compressing video: $name")
        // On failure compressVideo has already deleted its output, which is why the cleanup below
        // only covers the path after this point.
        val compressed = compressVideo(uri)
            ?: return Logger.e("Upload", "compressVideo failed for $uri").let { null }

        val compressedSize = compressed.length()
        // getFileSize gives -1 when no descriptor is available, and so does a failed lookup. The
        // size is only used in the log line.
        val originalSize = runCatching { getFileSize(uri) }.getOrDefault(-1L)
        Logger.d("Upload", "Compressed to ${compressedSize / 1024} KB (was ${originalSize / 1024} KB)")

        try {
            // 2. Build storage paths
            val emailHash = sha256(email)
            val hexName = UUID.randomUUID().toString().replace("-", "").take(16)
            val basePath = "contents/videos/$emailHash/$hexName"
            val finalPath = "$basePath.mp4"

            // 3. Chunk and upload
            val totalChunks = ((compressedSize + VIDEO_CHUNK_BYTES - 1) / VIDEO_CHUNK_BYTES).toInt().coerceAtLeast(1)
            val chunkPaths = mutableListOf<String>()

            // One 20 MiB buffer is reused for every chunk. The inner loop keeps reading because a
            // single read may return fewer bytes than requested.
            val buf = ByteArray(VIDEO_CHUNK_BYTES)
            compressed.inputStream().use { input ->
                var chunkIndex = 0
                while (true) {
                    var bytesRead = 0
                    while (bytesRead < buf.size) {
                        val r = input.read(buf, bytesRead, buf.size - bytesRead)
                        if (r == -1) break
                        bytesRead += r
                    }
                    // Zero bytes means the stream ended exactly on a chunk boundary. A short final
                    // chunk is still uploaded, and the next pass stops here.
                    if (bytesRead == 0) break

                    // Copying is needed because buf is overwritten on the next pass; the shorter
                    // copy trims a partial last chunk.
                    val chunk = if (bytesRead == buf.size) buf.copyOf() else buf.copyOf(bytesRead)
                    // Index 7 becomes ".part0007", so the part names sort in upload order.
                    val chunkPath = "$basePath.part${chunkIndex.toString().padStart(4, '0')}"

                    Logger.d("Upload", "Uploading chunk $chunkIndex (${chunk.size / 1024} KB) → $chunkPath")
                    if (!client.writeFile(chunkPath, chunk)) {
                        Logger.e("Upload", "writeFile failed for chunk $chunkIndex")
                        // This makes the use block evaluate to null, which the elvis below turns
                        // into return null. A normal end of the loop yields Unit, which is
                        // non-null, so execution continues.
                        return@use null
                    }
                    chunkPaths.add(chunkPath)
                    chunkIndex++
                    onProgress(chunkIndex, totalChunks + 1) // +1 for the concat/finalize step
                }
            } ?: return null

            if (chunkPaths.isEmpty()) {
                Logger.e("Upload", "uploadVideo: no chunks written")
                return null
            }

            // 4. Concat chunks into final file
            Logger.d("Upload", "All ${chunkPaths.size} chunks uploaded, starting concat → $finalPath")
            // Parts are passed in index order, which is the order the final file must be assembled
            // in.
            if (!client.concat(chunkPaths, finalPath)) {
                Logger.e("Upload", "concat failed")
                return null
            }
            onProgress(1, 1) // mark concat done

            Logger.d("Upload", "Video upload complete: /$finalPath")

            // 5. Delete temporary part files
            chunkPaths.forEach { part ->
                client.deleteFile(part)
            }

            // 6. Generate thumbnail
            val thumbnailUrl = runCatching {
                // The thumbnail comes from the local compressed file before the finally block
                // deletes it. runCatching keeps any thumbnail error from failing an upload that
                // has already succeeded.
                val rawThumb = extractVideoThumbnailFile(Uri.fromFile(compressed))
                    ?: return@runCatching null
                val thumbBytes = rawThumb.readBytes()
                rawThumb.delete()

                val base64 = Base64.encodeToString(thumbBytes, Base64.NO_WRAP)
                // If the resize fails, the unresized JPEG from the extractor is stored instead.
                val thumbBase64 = client.resizeImage(base64, 320, 180) ?: base64
                val thumbPath = "${basePath}_thumb.jpg"
                val thumbFinalBytes = Base64.decode(thumbBase64, Base64.NO_WRAP)
                if (client.writeFile(thumbPath, thumbFinalBytes)) "/$thumbPath" else null
            }.getOrNull()

            return MessageAttachment("video", "/$finalPath", name, thumbnailUrl)
        } finally {
            // This runs on every exit from the try, including the early null returns and
            // exceptions, so the cached compressed file never outlives the call.
            compressed.delete()
        }
    }

    // ── Video compression via Media3 Transformer ───────────────────────────────

    private suspend fun compressVideo(uri: Uri): File? {
        // A millisecond timestamp names the output inside cacheDir.
        val outputFile = File(context.cacheDir, "compressed_${System.currentTimeMillis()}.mp4")
        // The Transformer is built and started on the main thread, which has a Looper, and its
        // listener callbacks arrive on that thread.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val transformer = Transformer.Builder(context)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            // onError below deletes the partial file and resumes with null instead
                            // of throwing, so compression failure reaches the caller as a plain
                            // null.
                            cont.resume(outputFile)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            Logger.e("Upload", "compressVideo failed", exportException)
                            outputFile.delete()
                            cont.resume(null)
                        }
                    })
                    .build()

                // Scale output to 320 px height
                val effects = Effects(
                    emptyList(),
                    listOf(Presentation.createForHeight(320)),
                )
                val editedItem = EditedMediaItem.Builder(MediaItem.fromUri(uri))
                    .setEffects(effects)
                    .build()

                // start returns at once, and the coroutine stays suspended until one of the
                // listener callbacks resumes it.
                transformer.start(editedItem, outputFile.absolutePath)

                // Cancelling the coroutine stops the export and deletes its partial output file.
                cont.invokeOnCancellation { transformer.cancel(); outputFile.delete() }
            }
        }
    }

    // ── Video thumbnail ────────────────────────────────────────────────────────

    /**
     * Extracts a local JPEG thumbnail file from a video URI at t=0 using
     * [MediaMetadataRetriever]. Returns the file (caller must delete it) or null.
     */
    fun extractVideoThumbnailFile(uri: Uri): File? = runCatching {
        // The whole body sits inside runCatching, so a bad source, a missing frame or a write
        // error all come out as null.
        val mmr = MediaMetadataRetriever()
        // OPTION_CLOSEST_SYNC takes the sync frame nearest t=0, which may not be exactly the first
        // frame. release() runs also when setDataSource or getFrameAtTime throws.
        val frame: Bitmap? = try {
            mmr.setDataSource(context, uri)
            mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            mmr.release()
        }
        // The frame is written at JPEG quality 85 to a timestamped cache file; a null frame yields
        // null with no file created.
        frame?.let {
            val file = File(context.cacheDir, "vthumb_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { out ->
                it.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            file
        }
    }.getOrNull()

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun getFileSize(uri: Uri): Long =
        context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L

    private fun getFileName(uri: Uri): String? {
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // Returning from inside use still closes the cursor.
                    if (idx >= 0) return cursor.getString(idx)
                }
            }
        }
        return uri.lastPathSegment
    }

    /**
     * Copies the content of a URI to a new file in the app's internal
     * "pending_attachments" dir. Returns that file, or null on failure.
     */
    fun copyToInternal(uri: Uri, name: String): File? = runCatching {
        val dir = File(context.filesDir, "pending_attachments").also { it.mkdirs() }
        val ext = name.substringAfterLast('.', "bin").lowercase().take(8)
        val fileName = "${UUID.randomUUID().toString().replace("-", "").take(12)}.$ext"
        val dest = File(dir, fileName)
        context.contentResolver.openInputStream(uri)?.use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        dest
    }.onFailure { Logger.e("Upload", "copyToInternal failed for $uri", it) }.getOrNull()

    /**
     * This matches on the prefix only, so any subtype such as "image/heic" or "video/webm" counts
     * as its group.
     */
    private fun mimeToType(mime: String): String = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("audio/") -> "audio"
        mime.startsWith("video/") -> "video"
        else -> "file"
    }

    /**
     * The string is encoded as UTF-8 by toByteArray, and each digest byte becomes two lowercase
     * hex digits, 64 characters in all.
     */
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
