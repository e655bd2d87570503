/*
 * Lifecycle states of a QR device link; a new record starts in PendingApproval.
 */
package app.superchat.messaging.server

enum class QrDeviceLinkStatus {
    PendingApproval,
    Approved,
    Consumed,
    Revoked,
}
