package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * One page of phone recovery requests — the `{ requests: [...] }` envelope.
 */
@Serializable
data class PhoneRecoveryPage(
    val requests: List<PhoneRecoveryDto>,
)
