/*
 * Viewer identity: a principal id plus an optional exact workspace id.
 */
package app.superchat.messaging.domain

data class WorkAvailabilityViewer(
    val principalId: String,
    val exactWorkspaceId: String?,
)
