/*
 * Immutable data class holding one research launch grant: its scope, the organization membership,
 * survey and audience decision it binds with their revisions, a session fence and generation, and
 * an issue-to-expiry window in epoch seconds.
 */
package app.superchat.messaging.server

/**
 * A record built without the last three fields starts at revision 1, status Issued, and no consume
 * request id.
 */
public data class ResearchLaunchGrantRecord(
    public val grantId: String,
    public val scope: ProfileContainerScope,
    public val organizationId: String,
    public val membershipId: String,
    public val membershipRevision: Long,
    public val surveyId: String,
    public val audienceDecisionId: String,
    public val audienceRevision: Long,
    public val sessionFence: ResearchLaunchSessionFence,
    public val sessionGeneration: Long,
    public val issuedAtEpochSeconds: Long,
    public val expiresAtEpochSeconds: Long,
    public val revision: Long = 1,
    public val status: ResearchLaunchGrantStatus = ResearchLaunchGrantStatus.Issued,
    public val consumeRequestId: String? = null,
)
