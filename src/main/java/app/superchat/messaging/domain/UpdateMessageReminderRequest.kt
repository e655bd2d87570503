/*
 * Serializable value carrying a single reminder time, given in Unix epoch seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMessageReminderRequest(
    val remindAtEpochSeconds: Long
)
