/*
 * Pairs a MessageDto with a scheduled message id, its owner identity and an attempt count, all
 * unvalidated.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.MessageDto

public data class ScheduledMessagePublication public constructor(
    val scheduledMessageId: String,
    val owner: MessagingIdentity,
    val message: MessageDto,
    val attemptCount: Int,
)
