/*
 * Kotlinx-serializable wrapper that carries a single list of admission invite entries.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AdmissionInvitePage(
    val invitations: List<AdmissionInviteDto>,
)
