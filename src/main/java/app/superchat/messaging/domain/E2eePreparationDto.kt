/*
 * Serializable record pairing an activation's coordinator and expected epoch with its required and
 * ready device lists; a missing ready list decodes as empty.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class E2eePreparationDto(
    val activationId: String,
    val coordinatorDeviceId: String,
    val expectedActivationEpoch: Long,
    val requiredDeviceIds: List<String>,
    val readyDeviceIds: List<String> = emptyList(),
)
