/*
 * Completes a phone recovery request through the REST client and returns the resulting recovery
 * record.
 */
package app.superchat

import app.superchat.messaging.domain.PhoneRecoveryDto

internal suspend fun SuperchatViewModel.completePhoneRecovery(requestId: String): PhoneRecoveryDto =
    rest.completePhoneRecovery(requestId)
