/*
 * Serializable value that carries the scheduled messages and the thread subscriptions together, so
 * both lists are encoded and decoded as one state.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.ScheduledMessageDto
import app.superchat.messaging.domain.ThreadSubscriptionDto
import kotlinx.serialization.Serializable

@Serializable
data class PrivacyScheduledState(
    val scheduledMessages: List<ScheduledMessageDto>,
    val threadSubscriptions: List<ThreadSubscriptionDto>,
)
