/*
 * Orders blocked-user entries by ascending createdAt, casting both arguments to BlockedUserDto
 * first.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.BlockedUserDto

class BlockedUsersComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as BlockedUserDto).createdAt, (b as BlockedUserDto).createdAt)
}
