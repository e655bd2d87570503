/*
 * Orders safety report records by ascending updatedAt rather than creation time, casting both
 * arguments to SafetyReportRecord.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.SafetyReportRecord

class ModerationReportsComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as SafetyReportRecord).updatedAt, (b as SafetyReportRecord).updatedAt)
}
