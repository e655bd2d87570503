/*
 * Models each outcome of consuming a resume handoff. Consumed carries the recovered evidence, and
 * the six data objects report why nothing was returned. Consumed's constructor and evidence are
 * internal, so code outside the module can build one only through fromDurableRecord and cannot
 * read its evidence. Consumed's toString redacts its contents.
 */
package app.superchat.messaging.server

public sealed interface ProfileStartupResumeHandoffConsumeResult {
    public class Consumed internal constructor(
        internal val evidence: ProfileStartupStateResumeEvidence,
    ) : ProfileStartupResumeHandoffConsumeResult {
        public override fun toString(): String = "ProfileStartupResumeHandoffConsumeResult.Consumed(REDACTED)"

        public companion object {
            /**
             * Scope ids come from the consume request, but the session digest comes from the
             * stored issuing session. The evidence therefore names the session that offered the
             * handoff, and request.currentSessionBindingDigestSha256 is dropped.
             */
            public fun fromDurableRecord(
                request: ProfileStartupResumeHandoffConsumeRequest,
                profileBindingDigestSha256: String,
                issuingSessionBindingDigestSha256: String,
                sessionGeneration: Long,
                profileGeneration: Long,
                purgeBarrierRevision: Long,
                recoveryBarrierRevision: Long,
                stateVersion: Long,
            ): Consumed =
                Consumed(
                    ProfileStartupStateResumeEvidence(
                        tenantId = request.tenantId,
                        principalId = request.principalId,
                        spaceId = request.spaceId,
                        deploymentId = request.deploymentId,
                        profileBindingDigestSha256 = profileBindingDigestSha256,
                        sessionBindingDigestSha256 = issuingSessionBindingDigestSha256,
                        sessionGeneration = sessionGeneration,
                        profileGeneration = profileGeneration,
                        purgeBarrierRevision = purgeBarrierRevision,
                        recoveryBarrierRevision = recoveryBarrierRevision,
                        stateVersion = stateVersion,
                    ),
                )
        }
    }

    /**
     * These data objects carry no fields, so callers can branch on them with when and compare them
     * by identity.
     */
    public data object Replay : ProfileStartupResumeHandoffConsumeResult
    public data object Expired : ProfileStartupResumeHandoffConsumeResult
    public data object Revoked : ProfileStartupResumeHandoffConsumeResult
    public data object Missing : ProfileStartupResumeHandoffConsumeResult
    public data object Denied : ProfileStartupResumeHandoffConsumeResult
    public data object Disabled : ProfileStartupResumeHandoffConsumeResult
}
