/*
 * Makes a JPEG thumbnail from raw video bytes by writing them to a temp file in the cache
 * directory, reading a preview bitmap from it, and compressing that at quality 80.
 */
package app.superchat

import android.app.Application
import android.graphics.Bitmap
import java.io.File

internal fun videoPreviewThumbnailBytes(viewModel: SuperchatViewModel, source: ByteArray): ByteArray {
        val app = viewModel.getApplication<Application>()
        val input = File.createTempFile("video-preview-", ".mp4", app.cacheDir)
        try {
            input.writeBytes(source)
            // A null preview throws with preview_unavailable, and a failed compress fails the
            // check.
            val preview =
                readAndroidVideoPreview(app, android.net.Uri.fromFile(input))
                    ?: error("preview_unavailable")
            return try {
                java.io.ByteArrayOutputStream().use { output ->
                    check(preview.compress(Bitmap.CompressFormat.JPEG, 80, output))
                    output.toByteArray()
                }
            } finally {
                // The bitmap is recycled even if compressing throws, and the outer finally always
                // deletes the temp file.
                preview.recycle()
            }
        } finally {
            input.delete()
        }
    }
