/*
 * Orders members by ascending userId after casting each argument to MemberDto.
 */
package app.superchat.messaging.server

import app.superchat.messaging.domain.MemberDto

class CreateCallInvitationMutationUserComparator<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((a as MemberDto).userId, (b as MemberDto).userId)
}
