/*
 * Serializable request carrying an id, a list of candidates, and a deviceId that defaults to null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ContactDiscoveryRequest(
    val requestId: String,
    val contacts: List<ContactDiscoveryCandidate>,
    val deviceId: String? = null
)
