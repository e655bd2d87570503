/*
 * Serializable enum of the four space editions: personal, shared cloud, dedicated and
 * customer-hosted.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
enum class MessagingSpaceEdition {
    PERSONAL,
    SHARED_CLOUD,
    DEDICATED,
    CUSTOMER_HOSTED,
}
