/*
 * Orders privacy request records by their dto createdAt ascending, casting each argument to
 * PrivacyRequestRecord before comparing.
 */
package app.superchat.messaging.server

import app.superchat.messaging.server.InMemoryMessagingRepository.PrivacyRequestRecord

class ClaimAccountErasuresComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as PrivacyRequestRecord).dto.createdAt, (b as PrivacyRequestRecord).dto.createdAt)
}
