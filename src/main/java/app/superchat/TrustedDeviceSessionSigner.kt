package app.superchat

import app.superchat.messaging.domain.TrustedDeviceSessionChallengeDto

/**
 * Signs a device-session challenge together with the session token, returning unpadded base64url.
 */
internal interface TrustedDeviceSessionSigner {
    fun sign(challenge: TrustedDeviceSessionChallengeDto, sessionToken: String): String
}
