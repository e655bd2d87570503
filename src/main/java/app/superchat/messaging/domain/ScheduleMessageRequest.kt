/*
 * Pairs a message send request with a schedule ID and a Unix-seconds send time.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleMessageRequest(
    val clientScheduleId: String,
    /** Unix seconds. */
    val scheduledForEpochSeconds: Long,
    val message: SendMessageRequest,
)
