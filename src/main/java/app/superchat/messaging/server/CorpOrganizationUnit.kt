/*
 * One organization unit with its revision and record state; parentUnitId is nullable.
 */
package app.superchat.messaging.server

data class CorpOrganizationUnit(
    val organizationId: String,
    val unitId: String,
    val parentUnitId: String?,
    val revision: Long,
    val state: CorpOrganizationRecordState,
)
