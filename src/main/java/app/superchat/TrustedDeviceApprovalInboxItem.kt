/*
 * Serializable record of one pending trusted-device authentication event, validated when
 * constructed. Optional parts stack in order: an event resolution, then a login challenge bound to
 * it, then a prepared action bound to that challenge and the profile; any broken link throws
 * IllegalArgumentException.
 */
package app.superchat

import app.superchat.messaging.domain.TrustedDeviceApprovalChallengeDto
import app.superchat.messaging.domain.TrustedDeviceApprovalPurpose
import app.superchat.messaging.domain.TrustedDeviceAuthEventResolutionDto

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceApprovalInboxItem(
    val eventId: String,
    val profile: TrustedDeviceLocalProfile,
    val authenticationEpoch: Long,
    val approvalReference: TrustedDeviceAuthEventResolutionDto? = null,
    val challenge: TrustedDeviceApprovalChallengeDto? = null,
    val preparedAction: TrustedDevicePreparedAction? = null,
) {
    init {
        require(ClientResourceId.matches(eventId)) { "trusted_device_auth_event_invalid" }
        require(authenticationEpoch > 0L) { "trusted_device_auth_epoch_invalid" }
        // Kept apart from the binding check below so that a challenge with no resolution gets its
        // own error code.
        require(challenge == null || approvalReference != null) {
            "trusted_device_challenge_without_event_resolution"
        }
        // Example: a resolution expiring at 1000 rejects a challenge expiring at 1001, even when
        // the approval ids match.
        require(
            challenge == null ||
                (
                    approvalReference != null &&
                        challenge.approvalId == approvalReference.approvalId &&
                        challenge.purpose == TrustedDeviceApprovalPurpose.Login &&
                        challenge.expiresAtEpochSeconds == approvalReference.expiresAtEpochSeconds
                    ),
        ) { "trusted_device_challenge_binding_invalid" }
        require(preparedAction == null || challenge != null) { "trusted_device_action_without_challenge" }
        require(preparedAction == null || (preparedAction.profile == profile && preparedAction.approvalId == challenge?.approvalId)) {
            "trusted_device_action_binding_invalid"
        }
    }
}
