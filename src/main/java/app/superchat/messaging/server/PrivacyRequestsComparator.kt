/*
 * Orders privacy requests by ascending createdAt, casting both arguments to PrivacyRequestDto.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.PrivacyRequestDto

class PrivacyRequestsComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as PrivacyRequestDto).createdAt, (b as PrivacyRequestDto).createdAt)
}
