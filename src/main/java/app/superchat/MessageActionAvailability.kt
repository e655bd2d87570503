/*
 * Holds which actions a message allows; by default only reply and select are on, and deleted
 * clears every action from the ordering.
 */
package app.superchat

data class MessageActionAvailability(
    val deleted: Boolean = false,
    val canReply: Boolean = true,
    val canForward: Boolean = false,
    val hasText: Boolean = false,
    val canEdit: Boolean = false,
    val canSelect: Boolean = true,
    val canDelete: Boolean = false,
    val canRetry: Boolean = false,
    val hasAdditional: Boolean = false,
)
