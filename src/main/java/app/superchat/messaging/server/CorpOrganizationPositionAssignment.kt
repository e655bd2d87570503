/*
 * Immutable record linking a principal to a position in an organization, with revision and
 * active-or-revoked state.
 */
package app.superchat.messaging.server

data class CorpOrganizationPositionAssignment(
    val organizationId: String,
    val principalId: String,
    val positionId: String,
    val revision: Long,
    val state: CorpOrganizationRecordState,
)
