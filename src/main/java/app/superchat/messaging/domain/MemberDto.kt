/*
 * Serializable member record; role, muted and both message-id fields have defaults, so incoming
 * data may leave them out.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MemberDto(
    val userId: String,
    val displayName: String,
    val role: MemberRole = MemberRole.Member,
    val joinedAt: String,
    val muted: Boolean = false,
    val lastDeliveredMessageId: String? = null,
    val lastReadMessageId: String? = null,
)
