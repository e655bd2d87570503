/*
 * Serializable request that creates an admission invite for a phone number, with a default expiry.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateAdmissionInviteRequest(
    val phoneNumber: String,
    // Seven days.
    val expiresInSeconds: Long = 604_800L,
)
