/*
 * Filters incoming call invitations: self-initiated, ended or expired ones skip validation, and a
 * viewer response both hides the call and exposes its invitation id.
 */
package app.superchat

import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallMedia

internal fun beginResolvedCallInviteValidation(
    authority: CallInviteAuthority,
    invitationId: String,
    initiatorUserId: String,
    currentUserId: String,
    expiresAtEpochSeconds: Long,
    endedAtEpochSeconds: Long?,
    nowEpochSeconds: Long
): CallInviteAuthority.Validation? {
    if (initiatorUserId == currentUserId) return null
    // Expiry equal to now counts as expired; ended or expired invitations are marked terminal
    // before returning null.
    if (endedAtEpochSeconds != null || expiresAtEpochSeconds <= nowEpochSeconds) {
        authority.markTerminal(invitationId)
        return null
    }
    return authority.beginValidation(invitationId)
}

fun pushAcceptWithVideo(media: CallMedia): Boolean =
    media == CallMedia.Video

fun androidViewerResolvedInvitationId(
    viewerResponse: CallAction?,
    invitationId: String
): String? = invitationId.takeIf { viewerResponse != null }

fun canPresentAndroidResolvedIncomingCall(
    viewerResponse: CallAction?
): Boolean = viewerResponse == null
