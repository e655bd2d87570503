/*
 * Serializable bundle of one RoomDto together with the list of its MemberDto entries.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
public data class RoomDetailsDto(
    public val room: RoomDto,
    public val members: List<MemberDto>,
)
