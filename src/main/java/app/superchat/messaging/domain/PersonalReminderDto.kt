/*
 * Serializable record of one personal reminder on a room message; failureCode defaults to null, so
 * decoding accepts input that omits it.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
 data class PersonalReminderDto(
    val reminderId: String,
    val roomId: String,
    val messageId: String,
    val clientReminderId: String,
    val remindAtEpochSeconds: Long,
    val status: PersonalReminderStatus,
    val createdAt: String,
    val updatedAt: String,
    val failureCode: String? = null,
)
