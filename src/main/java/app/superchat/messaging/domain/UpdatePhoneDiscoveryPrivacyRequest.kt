/*
 * Serializable value carrying a single boolean flag, named discoverable, for phone discovery
 * privacy.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePhoneDiscoveryPrivacyRequest(
    val discoverable: Boolean
)
