/*
 * Holds one principal's organization membership, with its own revision and a space membership
 * revision.
 */
package app.superchat.messaging.server

data class CorpOrganizationMembership(
    val tenantId: String,
    val spaceId: String,
    val organizationId: String,
    val principalId: String,
    val revision: Long,
    val spaceMembershipRevision: Long,
    val state: CorpOrganizationRecordState
)
