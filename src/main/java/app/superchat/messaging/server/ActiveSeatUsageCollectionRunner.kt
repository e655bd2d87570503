/*
 * One-method interface with the same signature as ActiveSeatUsageCollector.collect, so a lambda
 * can stand in for it.
 */
package app.superchat.messaging.server

fun interface ActiveSeatUsageCollectionRunner {
    suspend fun collect(
        catalog: PrincipalCatalogSnapshot,
        selection: ProfileCapacityPoolSelection,
        bucketStartEpochSeconds: Long,
        bucketEndEpochSeconds: Long,
        observedAtEpochSeconds: Long,
    ): ActiveSeatUsageCollectionOutcome
}
