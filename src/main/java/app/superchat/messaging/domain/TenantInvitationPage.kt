package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/** A list of tenant invitations. */
@Serializable
data class TenantInvitationPage(val invitations: List<TenantInvitationDto>)
