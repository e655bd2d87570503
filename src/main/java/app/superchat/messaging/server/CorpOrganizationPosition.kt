/*
 * Immutable record placing a position in an organization unit, with revision and state.
 */
package app.superchat.messaging.server

data class CorpOrganizationPosition(
    val organizationId: String,
    val positionId: String,
    val unitId: String,
    val revision: Long,
    val state: CorpOrganizationRecordState,
)
