/*
 * Unblocks a user, then returns a freshly fetched blocked-user list.
 */
package app.superchat

import app.superchat.messaging.domain.BlockedUserDto

internal class UnblockPrivacyUserCall(
    private val viewModel: SuperchatViewModel,
    private val userId: String,
) {
    suspend operator fun invoke(): List<BlockedUserDto> {
        viewModel.rest.unblockUser(userId)
        // This is fetched only after the unblock call returns, so the list cannot predate that
        // request.
        return viewModel.rest.blockedUsers().users
    }
}
