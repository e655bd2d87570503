/*
 * Builds an AttachmentSelection for a content Uri from its MIME type, display name and size, and
 * opens the file descriptor only when no size was reported.
 */
package app.superchat

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

internal suspend fun readAttachmentSelection(resolver: ContentResolver, uri: Uri): AttachmentSelection {
    // Parameters after ';' are dropped and the type is lowercased, so 'Image/JPEG; q=1' becomes
    // 'image/jpeg'; a missing type throws.
    val mimeType = resolver.getType(uri)?.substringBefore(';')?.lowercase() ?: throw IllegalArgumentException("attachment_type_missing")
    var filename = "attachment"
    var declaredSize: Long? = null
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A null or blank display name keeps the default "attachment".
            if (nameColumn >= 0) filename = cursor.getString(nameColumn)?.trim().orEmpty().ifEmpty { "attachment" }
            val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
            declaredSize = if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) cursor.getLong(sizeColumn) else null
        }
    }
    // Fall back to the descriptor length when the provider reports no size.
    declaredSize = declaredSize ?: resolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { length -> length > 0L } }
    // Size stays null when neither source gives one, and a descriptor length of zero or less
    // counts as unknown.
    return AttachmentSelection(filename, mimeType, declaredSize)
}
