/*
 * Defers to the wrapped comparator, and only when it returns zero breaks the tie by outcome
 * invitationId descending, because b is compared first.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.CallRecord

class CallOutcomesThenByDescendingComparator<T>(
	private val comparator: Comparator<T>,
) : Comparator<T>
{
	override fun compare(a: T, b: T) =
		comparator
			.compare(a, b)
			.takeIf { value -> value != 0 }
			?: compareValues((b as CallRecord).outcome.invitationId, (a as CallRecord).outcome.invitationId)
}
