/*
 * Ties a request id to a hash string and a Long byte size.
 */
package app.superchat.messaging.server

data class PrivacyExportArtifact(val requestId: String, val sha256Base64Url: String, val sizeBytes: Long)
