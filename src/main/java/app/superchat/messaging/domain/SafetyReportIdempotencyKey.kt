/*
 * Key for a client-submitted report, built from tenant, reporter and client report id, with value
 * equality suited to hash-based maps.
 */
package app.superchat.messaging.domain

class SafetyReportIdempotencyKey(
    val tenantId: String,
    val reporterUserId: String,
    val clientReportId: String,
) {
    override fun equals(other: Any?): Boolean =
        other is SafetyReportIdempotencyKey &&
            tenantId == other.tenantId &&
            reporterUserId == other.reporterUserId &&
            clientReportId == other.clientReportId

    /**
     * Folds the three field hashes with multiplier 31, so keys that equals accepts always hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = tenantId.hashCode()
        result = 31 * result + reporterUserId.hashCode()
        result = 31 * result + clientReportId.hashCode()
        return result
    }

    /**
     * Prints no field values.
     */
    override fun toString(): String = "SafetyReportIdempotencyKey([REDACTED])"
}
