/*
 * Defines the states a scheduled message can have, for use with kotlinx.serialization.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ScheduledMessageStatus {
    /**
     * Each state is written and read by its lowercase serial name, not by its Kotlin constant
     * name.
     */
    @SerialName("scheduled")
    Scheduled,

    @SerialName("publishing")
    Publishing,

    @SerialName("sent")
    Sent,

    @SerialName("cancelled")
    Cancelled,

    @SerialName("failed")
    Failed,
}
