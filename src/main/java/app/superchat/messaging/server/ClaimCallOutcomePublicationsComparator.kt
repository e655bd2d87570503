/*
 * Orders call outcome publication records by ascending publicationId; compareValues places a null
 * id before any non-null one.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.CallOutcomePublicationRecord

class ClaimCallOutcomePublicationsComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as CallOutcomePublicationRecord).publication.publicationId, (b as CallOutcomePublicationRecord).publication.publicationId)
}
