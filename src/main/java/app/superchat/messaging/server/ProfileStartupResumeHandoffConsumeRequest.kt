/*
 * Names the authority asking to consume a resume handoff: the four scope ids plus the digest of
 * the session now in hand. fromExactCurrentAuthority copies them from a state read request, and
 * toString hides them all.
 */
package app.superchat.messaging.server

public class ProfileStartupResumeHandoffConsumeRequest(
    public val tenantId: String,
    public val principalId: String,
    public val spaceId: String,
    public val deploymentId: String,
    public val currentSessionBindingDigestSha256: String,
) {
    public override fun toString(): String = "ProfileStartupResumeHandoffConsumeRequest(REDACTED)"

    public companion object {
        public fun fromExactCurrentAuthority(
            request: ProfileStartupStateReadRequest,
        ): ProfileStartupResumeHandoffConsumeRequest = ProfileStartupResumeHandoffConsumeRequest(
            tenantId = request.tenantId,
            principalId = request.principalId,
            spaceId = request.spaceId,
            deploymentId = request.deploymentId,
            currentSessionBindingDigestSha256 = request.sessionBindingDigestSha256,
        )
    }
}
