/*
 * Rollout setting that is off by default, with an empty tenant cohort.
 */
package app.superchat.messaging.server

data class CorpOrganizationRollout(
    val enabled: Boolean = false,
    val tenantCohort: Set<String> = emptySet(),
)
