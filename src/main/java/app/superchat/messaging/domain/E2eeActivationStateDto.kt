/*
 * Serializable end-to-end encryption activation state, each constant written under the lowercase
 * name its SerialName sets.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class E2eeActivationStateDto {
    @SerialName("standard")
    Standard,
    @SerialName("preparing")
    Preparing,
    @SerialName("active")
    Active,
}
