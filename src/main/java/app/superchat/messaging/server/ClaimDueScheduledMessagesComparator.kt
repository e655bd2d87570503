/*
 * Orders scheduled message records by ascending nextAttemptAtEpochSeconds, so the earliest next
 * attempt comes first and equal times compare as zero.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.ScheduledMessageRecord

class ClaimDueScheduledMessagesComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as ScheduledMessageRecord).nextAttemptAtEpochSeconds, (b as ScheduledMessageRecord).nextAttemptAtEpochSeconds)
}
