@file:JvmName("AndroidQuotedMessagePolicyKt")

package app.superchat

import app.superchat.messaging.domain.MessageDto

/**
 * Puts the quoted message into the list, replacing any copy with the same id, and
 * sorts by creation time. Deleted or expired quotes and quotes from another room
 * are rejected.
 */
internal fun mergeQuotedMessage(current: List<MessageDto>, original: MessageDto): List<MessageDto> {
    require(original.deletedAt == null && original.expiredAtEpochSeconds == null) {
        "quoted_message_unavailable"
    }
    // Only the existing entries are checked against the quote's room, so an empty list accepts any
    // room.
    require(current.all { it.roomId == original.roomId }) { "quoted_message_room_mismatch" }
    // Dropping the old copy first leaves one entry per id. The sort is stable, so equal times keep
    // their order.
    return (current.filterNot { it.id == original.id } + original).sortedBy { it.createdAt }
}
