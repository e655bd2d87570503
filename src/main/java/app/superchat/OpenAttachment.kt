/*
 * Downloads an attachment, checks its size, and saves it in the cache's shared-attachments folder,
 * returning the written file.
 */
package app.superchat

import android.app.Application

import app.superchat.messaging.domain.AttachmentDto

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SuperchatViewModel.openAttachment(attachment: AttachmentDto): File {
        val bytes = rest.downloadAttachment(attachment.id)
        // A mismatch throws IllegalArgumentException before anything is written to disk.
        require(bytes.size.toLong() == attachment.sizeBytes) { "attachment_download_size_mismatch" }
        return withContext(Dispatchers.IO) {
            val dir = File(getApplication<Application>().cacheDir, "shared-attachments").apply { mkdirs() }
            // The id prefix keeps same-named attachments apart; matches of UnsafeFileName become
            // underscores, and the name is capped at 180 characters.
            File(dir, "${attachment.id}-${attachment.fileName.replace(UnsafeFileName, "_").take(180)}").apply { writeBytes(bytes) }
        }
    }
