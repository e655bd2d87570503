/*
 * Orders scheduled messages by createdAt descending; comparing b before a puts larger values
 * first.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.ScheduledMessageDto

class ListScheduledMessagesDescendingComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((b as ScheduledMessageDto).createdAt, (a as ScheduledMessageDto).createdAt)
}
