/*
 * Outcome of a grant state change: Applied returns the record with an audit event, Idempotent
 * returns only the record, and Disabled and Denied carry nothing.
 */
package app.superchat.messaging.server

public sealed interface ResearchLaunchTransition {
    public data class Applied(
        val record: ResearchLaunchGrantRecord,
        val audit: ResearchLaunchAuditEvent,
    ) : ResearchLaunchTransition

    public data class Idempotent(
        val record: ResearchLaunchGrantRecord,
    ) : ResearchLaunchTransition

    public data object Disabled : ResearchLaunchTransition
    public data object Denied : ResearchLaunchTransition
}
