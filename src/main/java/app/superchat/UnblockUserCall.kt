/*
 * Unblocks a user, then refetches the blocked-user list and the user directory and returns both.
 */
package app.superchat

import app.superchat.messaging.domain.BlockedUserDto
import app.superchat.messaging.domain.DirectoryUserDto

internal class UnblockUserCall(
    private val viewModel: SuperchatViewModel,
    private val userId: String,
) {
    suspend operator fun invoke(): Pair<List<BlockedUserDto>, List<DirectoryUserDto>> {
        viewModel.rest.unblockUser(userId)
        // In the pair, blocked users come first and the directory second.
        return viewModel.rest.blockedUsers().users to viewModel.rest.directory().users
    }
}
