/*
 * Immutable record linking a principal to an organization's project under a Member or Lead role,
 * with revision and state.
 */
package app.superchat.messaging.server

data class CorpOrganizationProjectMembership(
    val organizationId: String,
    val projectId: String,
    val principalId: String,
    val role: CorpOrganizationProjectRole,
    val revision: Long,
    val state: CorpOrganizationRecordState,
)
