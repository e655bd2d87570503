package app.superchat

/**
 * The signed-in tenant and user that safety report retries belong to.
 */
internal data class SafetyReportRetryScope(
    val tenantId: String,
    val userId: String,
)
