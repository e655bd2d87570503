/*
 * Audit actions for a research launch: issuing, consuming or revoking it.
 */
package app.superchat.messaging.server

enum class ResearchLaunchAuditAction {
    Issued,
    Consumed,
    Revoked,
}
