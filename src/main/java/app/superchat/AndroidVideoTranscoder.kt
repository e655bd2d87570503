/*
 * Turns a user-picked video into the bytes to upload. prepare copies the content URI into a
 * private cache file, reads its duration and display size, and asks AndroidVideoTranscodePolicy
 * for a plan; the copy is then either sent as is or re-encoded to H.264 video and AAC audio with
 * Media3 Transformer. If encoding fails, or does not shrink a source that already fits the upload
 * cap, the original copy is sent instead. Copies and encoded outputs live in two cache
 * directories; each copy or export sweeps files older than a day, and finally blocks delete the
 * current ones.
 */
package app.superchat

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal object AndroidVideoTranscoder {

    suspend fun prepare(context: Context, uri: Uri, sourceSizeBytes: Long): ByteArray {
        // The copy happens first so that metadata reading and the Transformer both work on a local
        // file whose length has been checked against the declared size.
        val source = withContext(Dispatchers.IO) { copySource(context, uri, sourceSizeBytes) }
        try {
            val metadata =
                withContext(Dispatchers.IO) { readMetadata(source) }
            val plan = AndroidVideoTranscodePolicy.plan(sourceSizeBytes, metadata)
            // Sources that need no transcode are passed through within the output cap.
            if (!plan.transcode) return withContext(Dispatchers.IO) {
                readBounded(source, AndroidVideoTranscodePolicy.MaximumUploadBytes)
            }

            val encoded =
                try {
                    export(context, Uri.fromFile(source), plan)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: RuntimeException) {
                    // When encoding fails, sources within the output cap are sent
                    // unchanged; larger ones fail.
                    if (sourceSizeBytes <= AndroidVideoTranscodePolicy.MaximumUploadBytes) {
                        return withContext(Dispatchers.IO) {
                            readBounded(source, AndroidVideoTranscodePolicy.MaximumUploadBytes)
                        }
                    }
                    throw IllegalStateException("video_transcode_failed")
                }
            try {
                return withContext(Dispatchers.IO) {
                    val length = encoded.length()
                    // A zero-length output also lands here. Example: the source is within the cap
                    // and the encode writes 0 bytes, so the source copy is sent; with a source
                    // over the cap, the call fails.
                    if (length !in 1..AndroidVideoTranscodePolicy.MaximumUploadBytes) {
                        if (sourceSizeBytes <= AndroidVideoTranscodePolicy.MaximumUploadBytes) {
                            readBounded(source, AndroidVideoTranscodePolicy.MaximumUploadBytes)
                        } else {
                            throw IllegalStateException("video_transcode_size_invalid")
                        }
                    } else {
                        val output = encoded.readBytes()
                        // Keep a source within the output cap when the re-encode
                        // is not smaller than it.
                        if (sourceSizeBytes <= AndroidVideoTranscodePolicy.MaximumUploadBytes &&
                            output.size.toLong() >= sourceSizeBytes
                        ) {
                            readBounded(source, AndroidVideoTranscodePolicy.MaximumUploadBytes)
                        } else {
                            output
                        }
                    }
                }
            } finally {
                // The encoded file is removed once its bytes are in memory or the size check
                // throws.
                encoded.delete()
            }
        } finally {
            // The source copy is deleted on every exit, including pass-through, because
            // readBounded has already loaded it into a byte array.
            source.delete()
        }
    }

    /**
     * Reports the size as the video is shown on screen. For a 90 or 270 degree rotation the stored
     * width and height are swapped, so 1920x1080 with rotation 90 becomes 1080x1920. A missing
     * rotation counts as 0. Missing width, height or duration throws. Any runtime failure,
     * including those from the helper getters, comes out as
     * IllegalArgumentException("video_metadata_invalid").
     */
    internal fun readMetadata(file: File): VideoMetadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val rotation =
                retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
            val rotated = rotation == 90 || rotation == 270
            val width =
                metadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val height =
                metadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            VideoMetadata(
                durationMillis =
                    metadataLong(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION),
                displayWidth = if (rotated) height else width,
                displayHeight = if (rotated) width else height,
            )
        } catch (_: RuntimeException) {
            throw IllegalArgumentException("video_metadata_invalid")
        } finally {
            // Release errors are swallowed so they cannot replace the result or the original
            // exception.
            runCatching { retriever.release() }
        }
    }

    /**
     * Runs on the main thread because the Transformer is built, started and cancelled there. The
     * listener resumes the coroutine with the output file or a failure. Every failure path deletes
     * the partial output.
     */
    private suspend fun export(
        context: Context,
        uri: Uri,
        plan: VideoTranscodePlan,
    ): File =
        withContext(Dispatchers.Main.immediate) {
            val tempDirectory = File(context.cacheDir, "video-transcode").apply { mkdirs() }
            check(tempDirectory.isDirectory) { "video_transcode_cache_unavailable" }
            // Files whose last modification is more than StaleFileMillis old are deleted. This
            // cleans up outputs left by earlier runs that never reached their own cleanup.
            tempDirectory.listFiles().orEmpty().filter {
                it.isFile && System.currentTimeMillis() - it.lastModified() > StaleFileMillis
            }.forEach(File::delete)
            // A random name keeps concurrent exports from writing to the same file.
            val output = File(tempDirectory, "${UUID.randomUUID()}.mp4")
            suspendCancellableCoroutine { continuation ->
                val listener =
                    object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, result: ExportResult) {
                            // If the caller was cancelled before completion, nobody will read the
                            // file, so it is deleted here.
                            if (continuation.isActive) continuation.resume(output) else output.delete()
                        }

                        override fun onError(
                            composition: Composition,
                            result: ExportResult,
                            exception: ExportException,
                        ) {
                            output.delete()
                            if (continuation.isActive) {
                                continuation.resumeWithException(
                                    IllegalStateException("video_transcode_failed"),
                                )
                            }
                        }
                    }
                // The video bitrate comes from the plan and audio is fixed at 96 kbps. These are
                // requested settings passed to the encoder factory.
                val factory =
                    DefaultEncoderFactory.Builder(context)
                        .setRequestedVideoEncoderSettings(
                            VideoEncoderSettings.Builder()
                                .setBitrate(plan.videoBitrate)
                                .build(),
                        )
                        .setRequestedAudioEncoderSettings(
                            AudioEncoderSettings.Builder().setBitrate(96_000).build(),
                        )
                        .build()
                val transformer =
                    Transformer
                        .Builder(context)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setEncoderFactory(factory)
                        .addListener(listener)
                        .build()
                // The cancellation handler can run on any thread, so it posts to the main looper
                // to cancel the Transformer on the thread that created it.
                continuation.invokeOnCancellation {
                    Handler(Looper.getMainLooper()).post {
                        transformer.cancel()
                        output.delete()
                    }
                }
                try {
                    val width = plan.targetWidth
                    val height = plan.targetHeight
                    // Scaling is applied only when the plan gives both dimensions.
                    // LAYOUT_SCALE_TO_FIT fits the frame inside that box while keeping its aspect
                    // ratio.
                    val effects =
                        if (width != null && height != null) {
                            listOf(
                                Presentation.createForWidthAndHeight(
                                    width,
                                    height,
                                    Presentation.LAYOUT_SCALE_TO_FIT,
                                ),
                            )
                        } else {
                            emptyList()
                        }
                    val item =
                        EditedMediaItem
                            .Builder(MediaItem.fromUri(uri))
                            .setEffects(Effects(emptyList(), effects))
                            .build()
                    // start returns without waiting; the result arrives later through the
                    // listener.
                    transformer.start(item, output.absolutePath)
                } catch (_: RuntimeException) {
                    output.delete()
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IllegalStateException("video_transcode_failed"),
                        )
                    }
                }
            }
        }

    /**
     * Copies the URI into the cache while enforcing size limits. The declared size must be between
     * 1 and MaximumSourceBytes. The running total is checked on every chunk, so a stream longer
     * than allowed stops early. The partial file is deleted unless the copy completes and matches
     * the declared size.
     */
    internal fun copySource(
        context: Context,
        uri: Uri,
        declaredSizeBytes: Long,
    ): File {
        require(declaredSizeBytes in 1..AndroidVideoTranscodePolicy.MaximumSourceBytes) {
            "video_source_size_invalid"
        }
        val directory = File(context.cacheDir, "video-source").apply { mkdirs() }
        check(directory.isDirectory) { "video_source_cache_unavailable" }
        directory.listFiles().orEmpty().filter {
            it.isFile && System.currentTimeMillis() - it.lastModified() > StaleFileMillis
        }.forEach(File::delete)
        val file = File(directory, "${UUID.randomUUID()}.mp4")
        var copied = false
        try {
            val input =
                context.contentResolver.openInputStream(uri)
                    ?: throw IllegalArgumentException("attachment_unreadable")
            var total = 0L
            input.use { stream ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        total += count
                        require(total <= AndroidVideoTranscodePolicy.MaximumSourceBytes) {
                            "video_source_size_invalid"
                        }
                        output.write(buffer, 0, count)
                    }
                }
            }
            // Example: a declared size of 5,000,000 bytes with a stream yielding 4,999,000 bytes
            // fails here, and the finally block deletes the file.
            require(total == declaredSizeBytes) { "video_source_size_mismatch" }
            copied = true
            return file
        } finally {
            if (!copied) file.delete()
        }
    }

    /**
     * Loads a file into memory within maximumBytes. The length is checked up front, and the bytes
     * are counted again while reading, so a file that grows after the check still cannot exceed
     * the bound.
     */
    internal fun readBounded(file: File, maximumBytes: Long): ByteArray {
        require(file.length() in 1..maximumBytes) { "attachment_size_invalid" }
        return file.inputStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(32 * 1024)
            var total = 0L
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                require(total <= maximumBytes) { "attachment_size_invalid" }
                output.write(buffer, 0, count)
            }
            // A file that was non-empty at the length check but yields no bytes is rejected here.
            output.toByteArray().also { require(it.isNotEmpty()) { "attachment_empty" } }
        }
    }

    /**
     * Absent or non-numeric metadata throws rather than defaulting. readMetadata relies on this
     * for duration, width and height.
     */
    private fun metadataLong(retriever: MediaMetadataRetriever, key: Int): Long =
        retriever.extractMetadata(key)?.toLongOrNull()
            ?: throw IllegalArgumentException("video_metadata_invalid")

    private fun metadataInt(retriever: MediaMetadataRetriever, key: Int): Int =
        retriever.extractMetadata(key)?.toIntOrNull()
            ?: throw IllegalArgumentException("video_metadata_invalid")

    /**
     * Twenty-four hours in milliseconds, or 86,400,000. Cache files older than this are swept
     * before each copy or export.
     */
    private const val StaleFileMillis = 24L * 60L * 60L * 1000L
}
