/*
 * Limits for an S3-compatible object inventory, off by default; init rejects out-of-range values
 * with IllegalArgumentException carrying a stable code.
 */
package app.superchat.messaging.server

data class S3CompatibleObjectInventoryAdapterConfig(
    val enabled: Boolean = false,
    val maximumPages: Int = 1000,
    val maximumObservations: Int = 1_000_000,
    val maximumObservationsPerPage: Int = 1_000,
    // 10 TiB
    val maximumTotalBytes: Long = 10_995_116_277_760L,
) {
    init {
        require(maximumPages in 1..100_000) { "s3_object_inventory_page_limit_invalid" }
        require(maximumObservations in 1..10_000_000) { "s3_object_inventory_observation_limit_invalid" }
        // The per-page cap may never exceed the total cap, so 5,000 per page with 1,000 total
        // fails.
        require(maximumObservationsPerPage in 1..10_000 && maximumObservationsPerPage <= maximumObservations) {
            "s3_object_inventory_page_observation_limit_invalid"
        }
        // at most 1 PiB
        require(maximumTotalBytes in 1..1_125_899_906_842_624L) { "s3_object_inventory_byte_limit_invalid" }
    }
}
