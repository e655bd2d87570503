/*
 * Decides whether an attachment preview can be requested, and reads a scaled first sync frame from
 * a local video. A preview is allowed when the attachment carries the server's exact thumbnail
 * path, or when it is a video of at most 16 MiB. Frame extraction releases the retriever in every
 * case.
 */
package app.superchat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import java.io.IOException

@Throws(IOException::class)
internal fun readAndroidVideoPreview(context: Context, uri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        // On API 27 and later the platform scales the frame to fit 640x360; older versions decode
        // the full frame, so its size is checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.getScaledFrameAtTime(
                0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                640,
                360,
            )
        } else {
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: return null
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: return null
            // For example, 1920x1080 (2,073,600 pixels) passes, while 4096x2160 (8,847,360 pixels)
            // returns null.
            if (width <= 0 || height <= 0 || width.toLong() * height > 4_194_304) return null
            val frame = retriever.getFrameAtTime(
                0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: return null
            // A 1920x1080 frame gives a scale of 640/1920, about 0.333, and becomes 640x360;
            // frames already within 640 keep a scale of 1.0.
            val scale = minOf(640.0 / maxOf(frame.width, frame.height), 1.0)
            Bitmap.createScaledBitmap(
                frame,
                (frame.width * scale).toInt().coerceAtLeast(1),
                (frame.height * scale).toInt().coerceAtLeast(1),
                true,
            ).also { if (it !== frame) frame.recycle() }
        }
    } finally {
        retriever.release()
    }
}

/**
 * Because && binds tighter than ||, a trusted thumbnail path is enough for any kind of attachment.
 */
internal fun canRequestAttachmentPreview(attachment: AttachmentDto): Boolean =
    hasTrustedThumbnailPath(attachment) ||
        attachment.kind == AttachmentKind.Video &&
        canGenerateLocalVideoPreview(attachment.sizeBytes)

// Local frame extraction is limited to videos of at most 16 MiB.
internal fun canGenerateLocalVideoPreview(sizeBytes: Long): Boolean =
    sizeBytes in 1..16L * 1024L * 1024L

/**
 * True when the attachment names the server's own thumbnail path for it, the one path the client
 * fetches thumbnails from.
 */
internal fun hasTrustedThumbnailPath(attachment: AttachmentDto): Boolean =
    attachment.thumbnailUrl == "/api/v1/attachments/${attachment.id}/thumbnail"
