/*
 * Immutable record of a project in an organization, with revision and active-or-revoked state.
 */
package app.superchat.messaging.server

data class CorpOrganizationProject(
    val organizationId: String,
    val projectId: String,
    val revision: Long,
    val state: CorpOrganizationRecordState,
)
