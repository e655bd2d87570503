/*
 * Groups reminders, polls and call history into one value that kotlinx.serialization can encode
 * and decode.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.CallOutcomeDto
import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PollDto
import kotlinx.serialization.Serializable

/**
 * When decoding, missing polls or callHistory fields fall back to empty lists, but reminders has
 * no default, so input without it fails to decode.
 */
@Serializable
data class PrivacyPersonalState(
    val reminders: List<PersonalReminderDto>,
    val polls: List<PollDto> = emptyList(),
    val callHistory: List<CallOutcomeDto> = emptyList(),
)
