/*
 * Module-internal record that ties an idempotency key and payload to a report identifier.
 */
package app.superchat.messaging.domain

internal data class StoredSafetyReportIdempotency(
    val key: SafetyReportIdempotencyKey,
    val payload: SafetyReportIdempotencyPayload,
    val reportId: String,
)
