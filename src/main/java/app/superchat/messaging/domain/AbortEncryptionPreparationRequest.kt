/*
 * Serializable payload naming the activation whose preparation is aborted and its coordinator
 * device.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AbortEncryptionPreparationRequest(
    val activationId: String,
    val coordinatorDeviceId: String,
)
