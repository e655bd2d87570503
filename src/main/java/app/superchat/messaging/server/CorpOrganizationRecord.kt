/*
 * Immutable record binding an organization to a tenant and a space, with revision and state.
 */
package app.superchat.messaging.server

data class CorpOrganizationRecord(
    val tenantId: String,
    val spaceId: String,
    val organizationId: String,
    val revision: Long,
    val state: CorpOrganizationRecordState,
)
