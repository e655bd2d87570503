/*
 * Blocks a user, then reloads the blocked list and the directory one after another so both reflect
 * the block; if any call fails, the error propagates.
 */
package app.superchat

import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.DirectoryUserDto

internal suspend fun SuperchatViewModel.blockUserAndReload(
    blockedUserId: String,
): Pair<List<BlockedUserDto>, List<DirectoryUserDto>> {
    rest.blockUser(blockedUserId)
    val blocked = rest.blockedUsers().users
    val directory = rest.directory().users
    return blocked to directory
}
