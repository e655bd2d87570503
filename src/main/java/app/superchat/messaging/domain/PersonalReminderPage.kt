/*
 * Wraps a list of reminder records so one page serializes as a single object.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
 data class PersonalReminderPage(val reminders: List<PersonalReminderDto>)
