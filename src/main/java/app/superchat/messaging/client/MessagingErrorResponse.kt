package app.superchat.messaging.client

import kotlinx.serialization.Serializable

/**
 * Error body of the messaging API, e.g. {"code":"messaging_e2ee_devices_not_ready"}.
 */
@Serializable
data class MessagingErrorResponse(
    val code: String,
)
