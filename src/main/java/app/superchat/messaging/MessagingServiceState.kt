/*
 * Serializable enum with two states, AVAILABLE and MAINTENANCE, for the messaging service.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
enum class MessagingServiceState {
    AVAILABLE,
    MAINTENANCE,
}
