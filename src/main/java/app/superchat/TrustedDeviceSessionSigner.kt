/*
 * Abstracts the device signature that binds one session challenge to its session token, returned
 * as a string.
 */
package app.superchat

import app.superchat.messaging.domain.TrustedDeviceSessionChallengeDto

/**
 * Signs one session challenge together with the session token it is bound to.
 */
internal interface TrustedDeviceSessionSigner {
    fun sign(challenge: TrustedDeviceSessionChallengeDto, sessionToken: String): String
}
