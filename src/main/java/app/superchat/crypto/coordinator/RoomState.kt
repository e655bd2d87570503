/*
 * Serializable room record: an activation id, the last sequence (0 by default) and an optional
 * outgoing activation; decoded input may omit the defaulted fields.
 */
package app.superchat.crypto.coordinator

import kotlinx.serialization.Serializable

@Serializable
data class RoomState(
    val activationId: String,
    val lastSequence: Long = 0L,
    val outgoingActivation: OutgoingActivationState? = null,
)
