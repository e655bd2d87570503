/*
 * Maps each personal reminder status to the lowercase string that kotlinx.serialization writes and
 * reads for it, instead of the constant's capitalized name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PersonalReminderStatus {
    @SerialName("scheduled")
    Scheduled,

    @SerialName("delivering")
    Delivering,

    @SerialName("delivered")
    Delivered,

    @SerialName("cancelled")
    Cancelled,

    @SerialName("failed")
    Failed,
}
