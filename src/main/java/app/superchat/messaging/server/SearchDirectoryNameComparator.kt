/*
 * Orders directory users by displayName using the String comparator it is given, so the caller
 * decides rules such as case handling.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.DirectoryUserDto

class SearchDirectoryNameComparator<T>(private val comparator: Comparator<String>) : Comparator<T>
{
	override fun compare(a: T,  b: T) = comparator.compare((a as DirectoryUserDto).displayName, (b as DirectoryUserDto).displayName)
}
