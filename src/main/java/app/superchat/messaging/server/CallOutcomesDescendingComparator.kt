/*
 * Orders call records by outcome createdAtEpochSeconds descending, because b's value is passed
 * first; for example, 200 sorts before 100.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.CallRecord

class CallOutcomesDescendingComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((b as CallRecord).outcome.createdAtEpochSeconds, (a as CallRecord).outcome.createdAtEpochSeconds)
}
