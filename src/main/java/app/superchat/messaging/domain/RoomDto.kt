package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * A room as the room list, room details and encryption calls return it. Decoding requires id,
 * kind and title; a missing security field reads as a standard room with no activation under way.
 */
@Serializable
data class RoomDto(
    val id: String,
    val kind: RoomKind,
    val title: String,
    val securityMode: ConversationSecurityDto = ConversationSecurityDto.Standard,
    val securityActivationEpoch: Long = 0,
    val e2eeActivationState: E2eeActivationStateDto = E2eeActivationStateDto.Standard,
    val e2eePreparation: E2eePreparationDto? = null,
    val unreadMentionCount: Int = 0,
)
