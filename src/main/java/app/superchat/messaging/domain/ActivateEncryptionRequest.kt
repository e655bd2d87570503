/*
 * Serializable payload that requests encryption activation, carrying the coordinator device and
 * the expected activation epoch.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ActivateEncryptionRequest(
    val activationId: String,
    val coordinatorDeviceId: String,
    val expectedActivationEpoch: Long,
)
