/*
 * One manager-to-report link between two positions in an organization, with its revision and
 * record state.
 */
package app.superchat.messaging.server

data class CorpOrganizationReportingEdge(
    val organizationId: String,
    val managerPositionId: String,
    val reportPositionId: String,
    val revision: Long,
    val state: CorpOrganizationRecordState,
)
