/*
 * Name, content type and optional declared size of a chosen attachment.
 */
package app.superchat

internal data class AttachmentSelection(
    val fileName: String,
    val contentType: String,
    val declaredSize: Long?,
)
