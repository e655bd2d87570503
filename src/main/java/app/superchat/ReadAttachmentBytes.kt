/*
 * Copies a content URI's data into a byte array chunk by chunk, failing for streams that cannot be
 * opened or are oversized.
 */
package app.superchat

import android.content.ContentResolver
import android.net.Uri

import java.io.ByteArrayOutputStream

internal suspend fun readAttachmentBytes(resolver: ContentResolver, uri: Uri): ByteArray {
    resolver.openInputStream(uri)?.use { stream ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(32768)
        var total = 0L
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // The running total is checked before each chunk is written, so a stream over the cap
            // fails without buffering the excess.
            total += read
            // Attachments are capped at 25 MiB.
            require(total <= 25L * 1024L * 1024L) { "attachment_size_invalid" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
    // Reached only when openInputStream gives null, because a successful read returns from inside
    // use.
    throw IllegalArgumentException("attachment_unreadable")
}
