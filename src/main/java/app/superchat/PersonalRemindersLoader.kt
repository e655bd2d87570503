/*
 * Loads a single page of personal reminders, asking the REST client for 100.
 */
package app.superchat

import app.superchat.messaging.domain.PersonalReminderPage

internal class PersonalRemindersLoader(private val model: SuperchatViewModel) {
    suspend fun load(): PersonalReminderPage =
        model.rest.personalReminders(100)
}
