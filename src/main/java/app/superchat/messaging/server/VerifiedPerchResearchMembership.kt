/*
 * Immutable membership record for one tenant principal, carrying its revision, active flag and
 * epoch-second check and valid-until times.
 */
package app.superchat.messaging.server

data class VerifiedPerchResearchMembership(
    val tenantId: String,
    val principalId: String,
    val spaceId: String,
    val organizationId: String,
    val membershipId: String,
    val membershipRevision: Long,
    val active: Boolean,
    val checkedAtEpochSeconds: Long,
    val validUntilEpochSeconds: Long,
)
