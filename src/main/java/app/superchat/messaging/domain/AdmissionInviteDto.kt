/*
 * Serializable invite record; the phone preview and acceptance fields default to null, so decoding
 * accepts input that omits them.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Expiry is a Long in epoch seconds, but createdAt and acceptedAt stay strings.
 */
@Serializable
data class AdmissionInviteDto(
    val invitationId: String,
    val codePreview: String,
    val phonePreview: String? = null,
    val status: String,
    val createdByUserId: String,
    val createdAt: String,
    val expiresAtEpochSeconds: Long,
    val acceptedSubjectId: String? = null,
    val acceptedAt: String? = null,
)
