/*
 * Orders privacy request records by dto createdAt ascending, casting both arguments to
 * PrivacyRequestRecord; equal values return zero.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.PrivacyRequestRecord

class ClaimPrivacyExportsComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as PrivacyRequestRecord).dto.createdAt, (b as PrivacyRequestRecord).dto.createdAt)
}
