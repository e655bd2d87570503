/*
 * Serializable request pairing a reminder id with a reminder time in epoch seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateMessageReminderRequest(
    val clientReminderId: String,
    val remindAtEpochSeconds: Long,
)
