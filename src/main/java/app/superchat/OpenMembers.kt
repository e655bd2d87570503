/*
 * Loads a room's details, then the blocked-user list, one after the other, and returns both as a
 * pair; a failure in either call propagates.
 */
package app.superchat

import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.RoomDetailsDto

import kotlin.Pair

internal suspend fun SuperchatViewModel.openMembers(roomId: String): Pair<RoomDetailsDto, List<BlockedUserDto>> =
        rest.roomDetails(roomId) to rest.blockedUsers().users
