/*
 * Per-user and per-tenant attachment quotas, range-checked when the object is built.
 */
package app.superchat.messaging.server

internal data class AttachmentQuotaLimits(
    val maxActiveUploadsPerUser: Int = 20,
    val maxActiveBytesPerUser: Long = 250L * 1024L * 1024L,
    val maxStoredBytesPerTenant: Long = 5L * 1024L * 1024L * 1024L,
) {
    init {
        require(maxActiveUploadsPerUser in 1..1_000)
        // Active bytes per user must lie between 25 MiB and 10 GiB inclusive.
        require(maxActiveBytesPerUser in (25L * 1024L * 1024L)..(10L * 1024L * 1024L * 1024L))
        require(maxStoredBytesPerTenant >= maxActiveBytesPerUser)
    }
}
