/*
 * Orders call records by outcome createdAtEpochSeconds descending; for example, a record at 300
 * sorts before one at 120.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.CallRecord

class PrivacyPersonalStateDescendingComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((b as CallRecord).outcome.createdAtEpochSeconds, (a as CallRecord).outcome.createdAtEpochSeconds)
}
