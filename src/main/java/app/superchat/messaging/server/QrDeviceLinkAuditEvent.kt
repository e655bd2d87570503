/*
 * Audit entry for one link step, holding the record's revision after that step.
 */
package app.superchat.messaging.server

class QrDeviceLinkAuditEvent(
    val linkId: String,
    val revision: Long,
    val action: QrDeviceLinkAuditAction,
    val occurredAtEpochSeconds: Long,
)
