/*
 * Submits the one-time code for a phone-recovery request through the view model's REST client and
 * returns the recovery result.
 */
package app.superchat

import app.superchat.messaging.domain.PhoneRecoveryDto

internal class VerifyPhoneRecoveryCall(
    private val viewModel: SuperchatViewModel,
    private val requestId: String,
    private val otp: String,
) {
    suspend operator fun invoke(): PhoneRecoveryDto = viewModel.rest.verifyPhoneRecovery(requestId, otp)
}
