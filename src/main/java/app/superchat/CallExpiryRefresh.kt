/*
 * Waits until just past a call invitation's expiry, then fetches that call's outcome. It applies
 * the outcome only if the call-history session fence still matches the current session.
 */
package app.superchat

import app.superchat.messaging.domain.CallInvitationDto
import kotlinx.coroutines.delay

internal class CallExpiryRefresh(
    private val viewModel: SuperchatViewModel,
    private val invitation: CallInvitationDto,
    private val fence: AndroidCallHistorySessionFence,
) {
    suspend operator fun invoke() {
        try {
            // The wait ends one second after expiry: expiry 100 and now 95 give 6 seconds, and an
            // expiry already past gives 1 second.
            val delaySeconds = (invitation.expiresAtEpochSeconds - viewModel.currentEpochSeconds())
                .coerceAtLeast(0L) + 1L
            delay(delaySeconds * 1_000L)

            val freshInvitation = viewModel.safeResult {
                viewModel.rest.callOutcome(invitation.session.roomId, invitation.invitationId)
            }.getOrNull() ?: return
            if (!viewModel.callHistoryResponseBelongsToCurrentSession(fence)) {
                return
            }
            viewModel.applyCallOutcome(freshInvitation)
        } finally {
            viewModel.scheduledCallOutcomeRefreshes.remove(invitation.invitationId)
        }
    }
}
