/*
 * Availability is visible either to its owner or to one named workspace.
 */
package app.superchat.messaging.domain

sealed interface WorkAvailabilityVisibility {
    data object Self : WorkAvailabilityVisibility

    data class ExactWorkspace(
        val workspaceId: String,
    ) : WorkAvailabilityVisibility
}
