/*
 * Keeps the personal messaging state as an immutable snapshot: the reminder list with its loading
 * and error flags, any poll being created, and the ids with mutations in progress.
 */
package app.superchat

import app.superchat.messaging.domain.PersonalReminderDto
import app.superchat.messaging.domain.PersonalReminderStatus

internal data class AndroidPersonalMessagingState(
    val reminders: List<PersonalReminderDto> = emptyList(),
    val remindersLoaded: Boolean = false,
    val remindersLoading: Boolean = false,
    val remindersError: String? = null,
    val pollCreation: AndroidPollCreationState? = null,
    val pollMutationIds: Set<String> = emptySet(),
    val pollErrors: Map<String, String> = emptyMap(),
    val reminderMutationMessageIds: Set<String> = emptySet(),
) {
    // Earliest still-scheduled reminder for the given message, if any.
    fun reminderForMessage(messageId: String): PersonalReminderDto? =
        reminders
            .filter { it.messageId == messageId && it.status == PersonalReminderStatus.Scheduled }
            .minByOrNull { it.remindAtEpochSeconds }
}
