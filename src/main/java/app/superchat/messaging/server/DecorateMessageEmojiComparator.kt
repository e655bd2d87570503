/*
 * Orders reactions by ascending emoji, comparing the emoji field of each ReactionDto with
 * compareValues.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.ReactionDto

class DecorateMessageEmojiComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as ReactionDto).emoji, (b as ReactionDto).emoji)
}
