/*
 * Pairs a lookup id with a phone number as a kotlinx-serializable value.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ContactDiscoveryCandidate(
    val lookupId: String,
    val phoneNumber: String,
)
