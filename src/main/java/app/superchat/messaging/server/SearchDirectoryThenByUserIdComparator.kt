/*
 * Uses the wrapped comparator first, and only when it reports equality falls back to ascending
 * userId, so users with equal names still get a fixed order.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.DirectoryUserDto

class SearchDirectoryThenByUserIdComparator<T>(
	private val comparator: Comparator<T>,
) : Comparator<T>
{
	override fun compare(a: T, b: T) =
		comparator
			.compare(a, b)
			.takeIf { value -> value != 0 }
			?: compareValues((a as DirectoryUserDto).userId, (b as DirectoryUserDto).userId)
}
