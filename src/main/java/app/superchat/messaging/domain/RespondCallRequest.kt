/*
 * Serializable request body that carries the one CallAction sent when answering a call.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
public data class RespondCallRequest(
    public val action: CallAction,
)
