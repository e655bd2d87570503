/*
 * Carries one scheduled message as a kotlinx-serializable record, pairing a room and send request
 * with its scheduled time and status.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * sentMessageId and failureCode default to null, so input lacking them still decodes.
 */
@Serializable
data class ScheduledMessageDto(
    val scheduledMessageId: String,
    val roomId: String,
    val clientScheduleId: String,
    val scheduledForEpochSeconds: Long,
    val message: SendMessageRequest,
    val status: ScheduledMessageStatus,
    val createdAt: String,
    val updatedAt: String,
    val sentMessageId: String? = null,
    val failureCode: String? = null,
)
