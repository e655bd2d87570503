/*
 * Defines a module-internal media type string for encrypted attachment content.
 */
package app.superchat.messaging

internal const val EncryptedAttachmentContentType = "application/vnd.superchat.encrypted"
