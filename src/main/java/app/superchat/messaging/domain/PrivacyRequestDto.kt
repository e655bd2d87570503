/*
 * Holds one privacy request's IDs, type, status and string timestamps, plus optional scheduling
 * and artifact fields, as a serializable value.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The four trailing fields default to null, so decoded input may omit them.
 */
@Serializable
data class PrivacyRequestDto(
    val requestId: String,
    val requesterUserId: String,
    val type: PrivacyRequestType,
    val status: PrivacyRequestStatus,
    val createdAt: String,
    val updatedAt: String,
    val executeAfterEpochSeconds: Long? = null,
    val reasonCode: String? = null,
    val artifactSha256Base64Url: String? = null,
    val artifactSizeBytes: Long? = null,
)
