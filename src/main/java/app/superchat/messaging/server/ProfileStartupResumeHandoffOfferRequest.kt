/*
 * Carries everything needed to store a resume handoff: the four scope ids, the profile and issuing
 * session digests, five counters and a time to live in seconds. fromExactEvidence copies an
 * evidence record field for field, renaming sessionBindingDigestSha256 to
 * issuingSessionBindingDigestSha256. toEvidence in the store file reverses that copy, and toString
 * redacts all fields.
 */
package app.superchat.messaging.server

public class ProfileStartupResumeHandoffOfferRequest(
    public val tenantId: String,
    public val principalId: String,
    public val spaceId: String,
    public val deploymentId: String,
    public val profileBindingDigestSha256: String,
    public val issuingSessionBindingDigestSha256: String,
    public val sessionGeneration: Long,
    public val profileGeneration: Long,
    public val purgeBarrierRevision: Long,
    public val recoveryBarrierRevision: Long,
    public val stateVersion: Long,
    public val ttlSeconds: Long,
) {
    public override fun toString(): String = "ProfileStartupResumeHandoffOfferRequest(REDACTED)"

    public companion object {
        /**
         * ttlSeconds is the only value not taken from the evidence, and toEvidence drops it again.
         */
        public fun fromExactEvidence(
            evidence: ProfileStartupStateResumeEvidence,
            ttlSeconds: Long,
        ): ProfileStartupResumeHandoffOfferRequest = ProfileStartupResumeHandoffOfferRequest(
            tenantId = evidence.tenantId,
            principalId = evidence.principalId,
            spaceId = evidence.spaceId,
            deploymentId = evidence.deploymentId,
            profileBindingDigestSha256 = evidence.profileBindingDigestSha256,
            issuingSessionBindingDigestSha256 = evidence.sessionBindingDigestSha256,
            sessionGeneration = evidence.sessionGeneration,
            profileGeneration = evidence.profileGeneration,
            purgeBarrierRevision = evidence.purgeBarrierRevision,
            recoveryBarrierRevision = evidence.recoveryBarrierRevision,
            stateVersion = evidence.stateVersion,
            ttlSeconds = ttlSeconds,
        )
    }
}
