/*
 * Serializable progress record naming the target devices, which one comes next, and the current
 * phase.
 */
package app.superchat.crypto.coordinator

import kotlinx.serialization.Serializable

@Serializable
data class OutgoingActivationState(
    val targetDeviceIds: List<String>,
    val nextTargetIndex: Int = 0,
    val phase: OutgoingActivationPhase = OutgoingActivationPhase.READY_TO_ADD,
)
