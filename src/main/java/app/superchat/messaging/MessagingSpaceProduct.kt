/*
 * Serializable enum listing the messaging space products: PERSONAL or CORP.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
enum class MessagingSpaceProduct {
    PERSONAL,
    CORP,
}
