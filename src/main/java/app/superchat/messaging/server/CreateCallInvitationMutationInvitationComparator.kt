/*
 * Orders call records by ascending invitation id, casting each argument to CallRecord, so any
 * other element type throws ClassCastException.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.CallRecord

class CreateCallInvitationMutationInvitationComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as CallRecord).invitation.invitationId, (b as CallRecord).invitation.invitationId)
}
