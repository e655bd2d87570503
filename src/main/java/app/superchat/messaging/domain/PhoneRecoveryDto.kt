/*
 * Carries one phone recovery request as a kotlinx serializable value, with its status, reason
 * code, the users involved and its timestamps.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so encoded input that lacks them still decodes; times are kept
 * both as strings and as epoch-second Long values.
 */
@Serializable
data class PhoneRecoveryDto(
    val requestId: String,
    val subjectUserId: String,
    val oldPhonePreview: String,
    val newPhonePreview: String,
    val status: PhoneRecoveryStatus,
    val reasonCode: String,
    val createdByUserId: String,
    val createdAt: String,
    val verificationExpiresAtEpochSeconds: Long,
    val verifiedByUserId: String? = null,
    val completedByUserId: String? = null,
    val verifiedAt: String? = null,
    val coolingUntilEpochSeconds: Long? = null,
    val completedAt: String? = null,
    val cancelledAt: String? = null
)
