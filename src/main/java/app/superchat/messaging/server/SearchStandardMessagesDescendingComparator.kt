/*
 * Orders message search hits by createdAt descending, comparing b to a so that larger values come
 * first.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.MessageSearchHitDto

class SearchStandardMessagesDescendingComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((b as MessageSearchHitDto).createdAt, (a as MessageSearchHitDto).createdAt)
}
