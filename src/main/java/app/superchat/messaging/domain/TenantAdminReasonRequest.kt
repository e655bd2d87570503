/*
 * Wraps a single reason code string as a kotlinx-serializable request body.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TenantAdminReasonRequest(
    val reasonCode: String,
)
