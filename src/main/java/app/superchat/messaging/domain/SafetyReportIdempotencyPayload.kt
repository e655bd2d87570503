/*
 * Value object holding a report's content fields, with equality and hashing over every field and a
 * string form that hides them all.
 */
package app.superchat.messaging.domain

class SafetyReportIdempotencyPayload(
    val category: SafetyReportCategory,
    val targetKind: SafetyReportTargetKind,
    val targetUserId: String,
    val roomId: String?,
    val messageId: String?,
    val contextMessageIds: List<String>,
    val comment: String?,
) {
    /**
     * Two payloads match only when all seven fields match; contextMessageIds compares as an
     * ordered List, so the same ids in another order differ.
     */
    override fun equals(other: Any?): Boolean =
        other is SafetyReportIdempotencyPayload &&
            category == other.category &&
            targetKind == other.targetKind &&
            targetUserId == other.targetUserId &&
            roomId == other.roomId &&
            messageId == other.messageId &&
            contextMessageIds == other.contextMessageIds &&
            comment == other.comment

    /**
     * A null roomId, messageId or comment contributes 0, which keeps the hash consistent with
     * equals.
     */
    override fun hashCode(): Int {
        var result = category.hashCode()
        result = 31 * result + targetKind.hashCode()
        result = 31 * result + targetUserId.hashCode()
        result = 31 * result + (roomId?.hashCode() ?: 0)
        result = 31 * result + (messageId?.hashCode() ?: 0)
        result = 31 * result + contextMessageIds.hashCode()
        result = 31 * result + (comment?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints no content, the comment text included.
     */
    override fun toString(): String = "SafetyReportIdempotencyPayload([REDACTED])"
}
