package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Tenant admin event: id, type, acting user, optional subject user and
 * reason code, and the time it occurred.
 */
@Serializable
data class TenantAdminEventDto(
    val eventId: String,
    val type: String,
    val actorUserId: String,
    val subjectUserId: String? = null,
    val reasonCode: String? = null,
    val occurredAt: String,
)
