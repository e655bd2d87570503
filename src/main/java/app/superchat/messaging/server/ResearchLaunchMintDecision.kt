/*
 * Result of minting a launch grant: two outcomes that carry no data, or Ready, which bundles the
 * card, grant record, envelope and audit event.
 */
package app.superchat.messaging.server

public sealed interface ResearchLaunchMintDecision {
    public data object Disabled : ResearchLaunchMintDecision
    public data object Denied : ResearchLaunchMintDecision
    public data class Ready(
        val card: BoundedResearchCard,
        val record: ResearchLaunchGrantRecord,
        val envelope: ResearchLaunchEnvelope,
        val audit: ResearchLaunchAuditEvent,
    ) : ResearchLaunchMintDecision
}
