/*
 * Holds immutable UI state for scheduled messages and thread subscriptions, and offers a per-room
 * view of pending messages ordered by send time.
 */
package app.superchat

import app.superchat.messaging.domain.ScheduledMessageDto
import app.superchat.messaging.domain.ScheduledMessageStatus
import app.superchat.messaging.domain.ThreadSubscriptionDto

internal data class AndroidScheduledMessagingState(
    val roomId: String? = null,
    val scheduled: List<ScheduledMessageDto> = emptyList(),
    val subscriptions: Map<String, ThreadSubscriptionDto> = emptyMap(),
    val loading: Boolean = false,
) {
    /**
     * Drops messages from other rooms and any status other than Scheduled or Publishing. sortedBy
     * is stable, so messages with equal times keep their list order.
     */
    fun forRoom(roomId: String): List<ScheduledMessageDto> =
        scheduled
            .filter { message ->
                message.roomId == roomId && message.status in ActiveStatuses
            }
            .sortedBy { it.scheduledForEpochSeconds }

    private companion object {
        val ActiveStatuses = setOf(
            ScheduledMessageStatus.Scheduled,
            ScheduledMessageStatus.Publishing,
        )
    }
}
