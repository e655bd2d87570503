/*
 * Orders moderation appeals by ascending createdAt after casting each argument to
 * ModerationAppealDto.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.ModerationAppealDto

class ModerationAppealsComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as ModerationAppealDto).createdAt, (b as ModerationAppealDto).createdAt)
}
