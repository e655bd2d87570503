/*
 * Records one trusted-device session attempt as a serializable value whose constructor rejects any
 * state where a later stage lacks its predecessor or belongs to another request or device.
 */
package app.superchat

import app.superchat.messaging.domain.TrustedDeviceSessionChallengeDto

import kotlinx.serialization.Serializable

@Serializable
internal data class TrustedDeviceLocalSession(
    val profile: TrustedDeviceLocalProfile,
    val authenticationEpoch: Long,
    val requestId: String,
    val challenge: TrustedDeviceSessionChallengeDto? = null,
    val prepared: TrustedDevicePreparedSession? = null,
    val activeExpiresAtEpochSeconds: Long? = null,
) {
    init {
        require(authenticationEpoch > 0L) { "trusted_device_auth_epoch_invalid" }
        require(ClientResourceId.matches(requestId)) {
            "trusted_device_session_request_id_invalid"
        }
        // A challenge must carry this session's request id and the profile's device id, so a
        // challenge from a different attempt makes construction fail.
        if (challenge != null) {
            require(
                challenge.requestId == requestId &&
                    challenge.deviceId == profile.deviceId,
            ) { "trusted_device_session_challenge_binding_invalid" }
        }
        if (prepared != null) {
            require(challenge != null) {
                "trusted_device_session_completion_without_challenge"
            }
            require(
                prepared.requestId == requestId &&
                    prepared.deviceId == profile.deviceId,
            ) { "trusted_device_session_completion_binding_invalid" }
        }
        // Stages only build up: an expiry needs a prepared session, which in turn needs a
        // challenge, so a non-null expiry means all three are present.
        if (activeExpiresAtEpochSeconds != null) {
            require(prepared != null) {
                "trusted_device_session_activation_without_completion"
            }
        }
    }
}
