/*
 * Defers to the wrapped comparator, and only when it returns zero compares outcome invitationId
 * descending, so a tie puts the larger id first.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.CallRecord

class PrivacyPersonalStateThenByDescendingComparator<T>(
	private val comparator: Comparator<T>,
) : Comparator<T>
{
	override fun compare(a: T, b: T) =
		comparator
			.compare(a, b)
			.takeIf { value -> value != 0 }
			?: compareValues((b as CallRecord).outcome.invitationId, (a as CallRecord).outcome.invitationId)
}
