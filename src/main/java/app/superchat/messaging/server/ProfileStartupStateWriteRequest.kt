/*
 * Carries the inputs for one startup-state write: scope identifiers, profile and session binding
 * digests, generations, barrier revisions and an optional expected version.
 */
package app.superchat.messaging.server

class ProfileStartupStateWriteRequest(
    val tenantId: String,
    val principalId: String,
    val spaceId: String,
    val deploymentId: String,
    val profileBindingDigestSha256: String,
    val sessionBindingDigestSha256: String,
    val expectedStateVersion: Long?,
    val sessionGeneration: Long,
    val profileGeneration: Long,
    val purgeBarrierRevision: Long,
    val recoveryBarrierRevision: Long,
) {
    /**
     * Prints no field values, so converting a request to a string never exposes identifiers or
     * digests.
     */
    override fun toString(): String = "ProfileStartupStateWriteRequest(REDACTED)"
}
