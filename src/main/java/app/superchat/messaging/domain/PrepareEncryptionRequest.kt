/*
 * Serializable request in which only coordinatorDeviceId is required; the epoch defaults to 0 and
 * activationId to null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PrepareEncryptionRequest(
    val expectedActivationEpoch: Long = 0,
    val coordinatorDeviceId: String,
    val activationId: String? = null,
)
