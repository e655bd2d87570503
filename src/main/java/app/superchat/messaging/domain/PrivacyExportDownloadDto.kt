/*
 * Carries a kotlinx-serializable download link together with its expiry, digest and byte size.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PrivacyExportDownloadDto(
    val url: String,
    val expiresAtEpochSeconds: Long,
    val sha256Base64Url: String,
    val sizeBytes: Long,
)
