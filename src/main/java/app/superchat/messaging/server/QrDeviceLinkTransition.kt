/*
 * Outcome of changing a QR link: Applied gives the new record with an audit event, while
 * Idempotent returns a record without one.
 */
package app.superchat.messaging.server

sealed interface QrDeviceLinkTransition {
    class Applied(
        val record: QrDeviceLinkRecord,
        val audit: QrDeviceLinkAuditEvent,
    ) : QrDeviceLinkTransition

    class Idempotent(
        val record: QrDeviceLinkRecord,
    ) : QrDeviceLinkTransition

    data object Denied : QrDeviceLinkTransition

    data object Disabled : QrDeviceLinkTransition
}
