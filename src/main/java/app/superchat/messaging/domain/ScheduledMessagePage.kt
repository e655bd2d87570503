/*
 * Wraps a list of scheduled message objects as one payload that kotlinx.serialization can encode
 * and decode.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ScheduledMessagePage(val scheduledMessages: List<ScheduledMessageDto>)
