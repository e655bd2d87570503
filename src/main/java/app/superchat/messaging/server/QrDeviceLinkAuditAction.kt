/*
 * Audit actions emitted by the policy's start, approve, consume and revoke steps, in that order.
 */
package app.superchat.messaging.server

enum class QrDeviceLinkAuditAction {
    Created,
    Approved,
    Consumed,
    Revoked,
}
