/*
 * Produces a string signature for a trusted-device approval challenge.
 */
package app.superchat

import app.superchat.messaging.domain.TrustedDeviceApprovalChallengeDto

internal interface TrustedDeviceApprovalSigner {
    fun sign(challenge: TrustedDeviceApprovalChallengeDto): String
}
