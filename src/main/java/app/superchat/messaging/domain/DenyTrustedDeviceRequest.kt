/*
 * Serializable payload carrying only the id of the action request being denied.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DenyTrustedDeviceRequest(
    val actionRequestId: String,
)
