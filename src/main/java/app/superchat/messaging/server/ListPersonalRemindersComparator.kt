/*
 * Orders personal reminder records by dto remindAtEpochSeconds ascending after casting to
 * PersonalReminderRecord, so the earliest reminder time sorts first.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.PersonalReminderRecord

class ListPersonalRemindersComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as PersonalReminderRecord).dto.remindAtEpochSeconds, (b as PersonalReminderRecord).dto.remindAtEpochSeconds)
}
