/*
 * Pairs a scheduled message with its owning identity and a count of attempts; no fields are
 * validated.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.ScheduledMessageDto

public data class ScheduledMessageJob public constructor(
    val scheduledMessage: ScheduledMessageDto,
    val owner: MessagingIdentity,
    val attemptCount: Int,
)
