/*
 * Files a phone recovery for a user via model.rest by wrapping its four string arguments into a
 * CreatePhoneRecoveryRequest.
 */
package app.superchat

import app.superchat.messaging.domain.CreatePhoneRecoveryRequest
import app.superchat.messaging.domain.PhoneRecoveryDto

/**
 * All four values are strings, so the named arguments are what place each one in its field.
 */
internal suspend fun createPhoneRecovery(
    model: SuperchatViewModel,
    subjectUserId: String,
    oldPhone: String,
    newPhone: String,
    reasonCode: String,
): PhoneRecoveryDto = model.rest.createPhoneRecovery(
    CreatePhoneRecoveryRequest(
        subjectUserId = subjectUserId,
        oldPhoneNumber = oldPhone,
        newPhoneNumber = newPhone,
        reasonCode = reasonCode,
    ),
)
