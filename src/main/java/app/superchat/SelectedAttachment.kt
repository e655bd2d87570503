package app.superchat

import app.superchat.messaging.domain.AttachmentKind

/**
 * A file read for upload: its name, MIME type, kind and contents.
 */
internal class SelectedAttachment(
    val fileName: String,
    val mimeType: String,
    val kind: AttachmentKind,
    val bytes: ByteArray,
)
