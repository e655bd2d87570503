/*
 * Serializable delivery states, encoded by their constant names unless renamed elsewhere.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DeliveryState {
    Sending,
    Sent,
    Delivered,
    Read,
    Failed,
}
