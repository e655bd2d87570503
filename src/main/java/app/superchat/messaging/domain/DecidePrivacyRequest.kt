/*
 * Serializable payload for a privacy decision; the reason code may be omitted, decoding as null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DecidePrivacyRequest(
    val decision: PrivacyAdminDecision,
    val reasonCode: String? = null,
)
