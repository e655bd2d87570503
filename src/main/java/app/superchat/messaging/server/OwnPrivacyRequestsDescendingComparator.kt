/*
 * Orders privacy requests by createdAt descending; swapping a and b puts larger createdAt values
 * first.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.PrivacyRequestDto

class OwnPrivacyRequestsDescendingComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((b as PrivacyRequestDto).createdAt, (a as PrivacyRequestDto).createdAt)
}
