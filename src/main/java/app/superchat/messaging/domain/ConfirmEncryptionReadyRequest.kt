/*
 * Kotlinx-serializable payload pairing an activation and device with an acknowledged sequence
 * number stored as Long.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmEncryptionReadyRequest(
    val activationId: String,
    val deviceId: String,
    val acknowledgedThroughSequence: Long,
)
