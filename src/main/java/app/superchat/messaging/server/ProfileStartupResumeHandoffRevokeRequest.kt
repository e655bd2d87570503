/*
 * Names the authority revoking a resume handoff: the four scope ids and the digest of the session
 * that issued it. fromExactIssuingAuthority fills that digest from the read request's
 * sessionBindingDigestSha256, the same field consume takes as the current session. toString
 * redacts everything.
 */
package app.superchat.messaging.server

public class ProfileStartupResumeHandoffRevokeRequest(
    public val tenantId: String,
    public val principalId: String,
    public val spaceId: String,
    public val deploymentId: String,
    public val issuingSessionBindingDigestSha256: String,
) {
    public override fun toString(): String = "ProfileStartupResumeHandoffRevokeRequest(REDACTED)"

    public companion object {
        public fun fromExactIssuingAuthority(
            request: ProfileStartupStateReadRequest,
        ): ProfileStartupResumeHandoffRevokeRequest = ProfileStartupResumeHandoffRevokeRequest(
            tenantId = request.tenantId,
            principalId = request.principalId,
            spaceId = request.spaceId,
            deploymentId = request.deploymentId,
            issuingSessionBindingDigestSha256 = request.sessionBindingDigestSha256,
        )
    }
}
