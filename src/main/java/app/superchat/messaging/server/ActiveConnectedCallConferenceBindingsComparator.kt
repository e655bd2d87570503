/*
 * Orders call records by ascending invitation id, casting each argument to CallRecord, so an
 * element of any other type throws ClassCastException.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.CallRecord

class ActiveConnectedCallConferenceBindingsComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as CallRecord).invitation.invitationId, (b as CallRecord).invitation.invitationId)
}
