/*
 * Wraps a list of privacy requests so that a JSON object with a "requests" array decodes into one
 * value.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PrivacyRequestPage(
    val requests: List<PrivacyRequestDto>,
)
