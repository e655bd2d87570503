/*
 * Cancels a privacy request through the REST client and returns the resulting request record.
 */
package app.superchat

import app.superchat.messaging.domain.PrivacyRequestDto

internal suspend fun SuperchatViewModel.cancelPrivacyRequest(requestId: String): PrivacyRequestDto =
    rest.cancelPrivacyRequest(requestId)
