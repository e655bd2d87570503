/*
 * Tuning for the coordinator; construction fails with IllegalArgumentException when the lease TTL
 * or the sweep batch size falls outside its range.
 */
package app.superchat.messaging.server

data class LiveKitCapacityReservationCoordinatorConfig(
    val enabled: Boolean = false,
    val leaseTtlMillis: Long = 30_000L,
    val sweepBatchLimit: Int = 128,
) {
    init {
        require(leaseTtlMillis in 1_000L..300_000L) { "livekit_capacity_lease_ttl_invalid" }
        require(sweepBatchLimit in 1..1_024) { "livekit_capacity_sweep_batch_invalid" }
    }
}
