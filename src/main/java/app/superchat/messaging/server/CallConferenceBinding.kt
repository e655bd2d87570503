/*
 * Links a tenant's room invitation and its initiator to a provider's conference id.
 */
package app.superchat.messaging.server

data class CallConferenceBinding(
    val tenantId: String,
    val roomId: String,
    val invitationId: String,
    val initiatorUserId: String,
    val provider: String,
    val conferenceId: String,
)
