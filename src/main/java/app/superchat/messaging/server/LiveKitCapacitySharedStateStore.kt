/*
 * Abstracts storage for shared pool state: an authoritative clock, reads that return state with a
 * version token, and compare-and-set writes checked against that token, which accept a null
 * replacement.
 */
package app.superchat.messaging.server

interface LiveKitCapacitySharedStateStore {
    suspend fun authoritativeNowMillis(): Long
    suspend fun read(poolId: String): LiveKitCapacitySharedStateRead
    suspend fun compareAndSet(
        poolId: String,
        expectedVersionToken: LiveKitCapacityStateVersionToken,
        replacement: LiveKitCapacitySharedPoolState?
    ): LiveKitCapacityStateCompareAndSetResult

    /** Lists ids of pools that hold expired lease records. */
    suspend fun poolIdsWithExpiredLeases(nowAuthorityMillis: Long, limit: Int): List<String>
}
