/*
 * Captures a stored record's scope and counters so that resume can later show which row it came
 * from. fromExactStoredState takes the scope from the read request and the counters from the
 * state. It throws IllegalArgumentException when the state's digests don't equal the request's.
 * The fields are internal, and toString hides them.
 */
package app.superchat.messaging.server

/**
 * Continuity evidence for the recorded revisions in a profile startup row.
 */
class ProfileStartupStateResumeEvidence(
    internal val tenantId: String,
    internal val principalId: String,
    internal val spaceId: String,
    internal val deploymentId: String,
    internal val profileBindingDigestSha256: String,
    internal val sessionBindingDigestSha256: String,
    internal val sessionGeneration: Long,
    internal val profileGeneration: Long,
    internal val purgeBarrierRevision: Long,
    internal val recoveryBarrierRevision: Long,
    internal val stateVersion: Long,
) {
    override fun toString(): String = "ProfileStartupStateResumeEvidence(REDACTED)"

    companion object {
        /**
         * Pass a state read by this exact request; the two require checks catch a state paired
         * with another request. Counter values aren't validated here, and resume checks them with
         * isWellFormed before trusting the evidence.
         */
        fun fromExactStoredState(
            request: ProfileStartupStateReadRequest,
            state: ProfileStartupStoredState,
        ): ProfileStartupStateResumeEvidence {
            require(state.profileBindingDigestSha256 == request.profileBindingDigestSha256) {
                "profile_startup_resume_profile_binding_mismatch"
            }
            require(state.sessionBindingDigestSha256 == request.sessionBindingDigestSha256) {
                "profile_startup_resume_session_binding_mismatch"
            }
            return ProfileStartupStateResumeEvidence(
                tenantId = request.tenantId,
                principalId = request.principalId,
                spaceId = request.spaceId,
                deploymentId = request.deploymentId,
                profileBindingDigestSha256 = state.profileBindingDigestSha256,
                sessionBindingDigestSha256 = state.sessionBindingDigestSha256,
                sessionGeneration = state.sessionGeneration,
                profileGeneration = state.profileGeneration,
                purgeBarrierRevision = state.purgeBarrierRevision,
                recoveryBarrierRevision = state.recoveryBarrierRevision,
                stateVersion = state.stateVersion,
            )
        }
    }
}
