/*
 * Holds one grant state change with its revision and time for auditing.
 */
package app.superchat.messaging.server

data class ResearchLaunchAuditEvent(
    val grantId: String,
    val action: ResearchLaunchAuditAction,
    val revision: Long,
    val occurredAtEpochSeconds: Long,
)
