/*
 * Orders reminders by their remind-at epoch seconds, ascending, so earlier reminders sort first.
 */
package app.superchat

import app.superchat.messaging.domain.PersonalReminderDto

class ReminderDateComparator<T> : Comparator<PersonalReminderDto> {
  override fun compare(a: PersonalReminderDto, b: PersonalReminderDto): Int =
    compareValues(a.remindAtEpochSeconds, b.remindAtEpochSeconds)
}
