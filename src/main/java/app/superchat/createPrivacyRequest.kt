package app.superchat

import app.superchat.messaging.domain.CreatePrivacyRequest
import app.superchat.messaging.domain.PrivacyRequestDto
import app.superchat.messaging.domain.PrivacyRequestType

/**
 * Opens a privacy request of the given PrivacyRequestType via model.rest and returns the created
 * PrivacyRequestDto.
 */
internal suspend fun createPrivacyRequest(
    model: SuperchatViewModel,
    type: PrivacyRequestType,
): PrivacyRequestDto = model.rest.createPrivacyRequest(CreatePrivacyRequest(type))
