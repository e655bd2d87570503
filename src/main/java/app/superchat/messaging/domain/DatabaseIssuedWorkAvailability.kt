/*
 * Records a principal's work availability in a workspace: status, source, visibility, issue and
 * expiry times in epoch seconds, and a revision number.
 */
package app.superchat.messaging.domain

data class DatabaseIssuedWorkAvailability(
    val principalId: String,
    val workspaceId: String,
    val status: WorkAvailabilityStatus,
    val source: WorkAvailabilitySource,
    val visibility: WorkAvailabilityVisibility,
    val issuedAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val revision: Long,
)
