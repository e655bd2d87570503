/*
 * Ties one call attempt to its invitation, conference and owner ids.
 */
package app.superchat

data class AndroidInvitationCallAttempt(
    val invitationId: String,
    val conferenceId: String,
    val ownerId: String,
)
