package app.superchat

/**
 * One safety report that was begun but not yet acknowledged: the owner scope, the report's
 * mutation key, a signature of its payload, and the clientReportId a retry must reuse.
 */
internal data class SafetyReportRetryRecord(
    val scopeKey: String,
    val mutationKey: String,
    val payloadSignature: String,
    val clientReportId: String,
)
