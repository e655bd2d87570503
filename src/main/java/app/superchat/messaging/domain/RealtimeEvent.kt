/*
 * Describes one realtime room event as a single serializable shape, where the type string decides
 * which optional fields carry data and the rest keep their defaults.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Only type and roomId are required; kotlinx.serialization fills any other field missing from the
 * input with its default.
 */
@Serializable
data class RealtimeEvent(
    val type: String,
    val roomId: String,
    val message: MessageDto? = null,
    val userId: String? = null,
    val displayName: String? = null,
    val typing: Boolean = false,
    val messageId: String? = null,
    val call: CallSessionDto? = null,
    val callInvitationId: String? = null,
    val callExpiresAt: String? = null,
    val callExpiresAtEpochSeconds: Long? = null,
    val callAction: String? = null,
    val callOutcomeState: CallOutcomeState? = null,
    val callOutcomeEndReason: CallOutcomeEndReason? = null,
    val callOutcomeRevision: Long? = null,
    val initiatorUserId: String? = null,
    val initiatorDisplayName: String? = null,
    val room: RoomDto? = null,
    val members: List<MemberDto> = emptyList(),
) {
    /**
     * Known values for type; since type is a plain String, an event with an unlisted value still
     * decodes.
     */
    companion object {
        const val TypeMessage = "message"
        const val TypeMessageDeleted = "message_deleted"
        const val TypeRead = "read"
        const val TypeDelivered = "delivered"
        const val TypeTyping = "typing"
        const val TypeError = "error"
        const val TypeCallInvite = "call_invite"
        const val TypeCallResponse = "call_response"
        const val TypeCallOutcome = "call_outcome"
        const val TypeRoomChanged = "room_changed"
        const val TypeMessageUpdated = "message_updated"
        const val TypeReactionUpdated = "reaction_updated"
        const val TypeMessageExpired = "message_expired"
    }
}
