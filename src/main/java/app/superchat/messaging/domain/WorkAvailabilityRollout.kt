/*
 * Rollout settings; by default the capability is off and the cohort is empty.
 */
package app.superchat.messaging.domain

data class WorkAvailabilityRollout(
    val capabilityEnabled: Boolean = false,
    val exactWorkspaceCohortIds: Set<String> = emptySet(),
)
