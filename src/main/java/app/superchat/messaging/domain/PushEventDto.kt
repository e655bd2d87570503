/*
 * Carries one push event about a room, with optional message, reminder and call-invitation details
 * that stay null or false when absent.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets defaulted properties be omitted from input, while eventId, type,
 * roomId, messageId and createdAt have no defaults.
 */
@Serializable
data class PushEventDto(
    val eventId: String,
    val type: String,
    val roomId: String,
    val messageId: String?,
    val createdAt: String,
    val personalReminderId: String? = null,
    val callInvitationId: String? = null,
    val callMedia: CallMedia? = null,
    val callExpiresAtEpochSeconds: Long? = null,
    val initiatorUserId: String? = null,
    val initiatorDisplayName: String? = null,
    val callAction: CallAction? = null,
    val callInvitation: CallInvitationDto? = null,
    val mentioned: Boolean = false,
)
