/*
 * Creates an admission invite for phoneNumber via model.rest and returns just its invite code.
 */
package app.superchat

import app.superchat.messaging.domain.CreateAdmissionInviteRequest

internal suspend fun createAdmissionInviteCode(
    model: SuperchatViewModel,
    phoneNumber: String,
): String = model.rest.createAdmissionInvite(CreateAdmissionInviteRequest(phoneNumber)).inviteCode
