package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

// Whether this account is discoverable by phone number. [updatedAt] is optional
// and defaults to null when absent.
@Serializable
data class PhoneDiscoveryPrivacyDto(
    val discoverable: Boolean,
    val updatedAt: String? = null,
)
