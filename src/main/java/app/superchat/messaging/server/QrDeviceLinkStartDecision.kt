/*
 * Result of starting a QR link: Ready carries the new record, client payload and audit event;
 * Denied and Disabled carry nothing.
 */
package app.superchat.messaging.server

sealed interface QrDeviceLinkStartDecision {
    class Ready(
        val record: QrDeviceLinkRecord,
        val payload: QrDeviceLinkPayload,
        val audit: QrDeviceLinkAuditEvent,
    ) : QrDeviceLinkStartDecision

    data object Denied : QrDeviceLinkStartDecision

    data object Disabled : QrDeviceLinkStartDecision
}
