/*
 * Keeps each pool's capacity state in memory with a version number, and runs every operation under
 * one mutex. A caller reads a pool to get its state and version token, then passes that token to
 * compareAndSet. compareAndSet writes only if the pool is still at that version, or is still
 * absent when the token is null. On Conflict, the caller should read again. One counter shared by
 * all pools gives every write a fresh version.
 */
package app.superchat.messaging.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Atomic in-memory shared-state store with version-fenced compare-and-set, guarded by a single mutex.
 */
class TransactionalInMemoryLiveKitCapacitySharedStateStore(
    private val clock: LiveKitCapacityMonotonicClock = SharedStateSystemMonotonicClock(),
) : LiveKitCapacitySharedStateStore {
    private data class StoredPool(
        val version: Long,
        val state: LiveKitCapacitySharedPoolState,
    )

    private val mutex = Mutex()
    private val pools = mutableMapOf<String, StoredPool>()
    private var nextVersion = 1L
    /**
     * Starts at Long.MIN_VALUE, so the first clock reading passes the ordering check as long as it
     * is non-negative.
     */
    private var lastObservedMonotonicMillis = Long.MIN_VALUE

    override suspend fun authoritativeNowMillis(): Long = mutex.withLock {
        val now = clock.nowMillis()
        // Fails rather than return a time earlier than one already handed out; an equal reading is
        // accepted.
        check(now >= 0L && now >= lastObservedMonotonicMillis) {
            "livekit_capacity_shared_clock_not_monotonic"
        }
        lastObservedMonotonicMillis = now
        now
    }

    override suspend fun read(poolId: String): LiveKitCapacitySharedStateRead = mutex.withLock {
        val stored = pools[poolId]
        LiveKitCapacitySharedStateRead(
            state = stored?.state,
            versionToken = stored?.let { LiveKitCapacityStateVersionToken.fromStoreVersion(it.version) },
        )
    }

    override suspend fun compareAndSet(
        poolId: String,
        expectedVersionToken: LiveKitCapacityStateVersionToken?,
        replacement: LiveKitCapacitySharedPoolState,
    ): LiveKitCapacityStateCompareAndSetResult = mutex.withLock {
        require(replacement.binding.poolId == poolId) { "livekit_capacity_shared_pool_key_mismatch" }
        val current = pools[poolId]
        // A null token means create-only: it succeeds only while the pool is absent. A token for
        // an absent pool, or a null token for an existing pool, is a Conflict.
        val shouldApply = if (current == null) {
            expectedVersionToken == null
        } else {
            expectedVersionToken != null && expectedVersionToken.matchesStoreVersion(current.version)
        }
        if (!shouldApply) return@withLock LiveKitCapacityStateCompareAndSetResult.Conflict

        val mutationVersion = nextVersion
        check(mutationVersion > 0L) { "livekit_capacity_shared_version_exhausted" }
        // After Long.MAX_VALUE is handed out, the counter becomes 0. The next write then fails the
        // check above instead of wrapping to negative versions.
        nextVersion = if (mutationVersion == Long.MAX_VALUE) 0L else mutationVersion + 1L
        pools[poolId] = StoredPool(mutationVersion, replacement)
        LiveKitCapacityStateCompareAndSetResult.Applied(
            LiveKitCapacityStateVersionToken.fromStoreVersion(mutationVersion),
        )
    }

    override suspend fun poolIdsWithExpiredLeases(
        nowAuthorityMillis: Long,
        limit: Int,
    ): List<String> = mutex.withLock {
        require(nowAuthorityMillis >= 0L) { "livekit_capacity_shared_sweep_time_invalid" }
        require(limit > 0) { "livekit_capacity_shared_sweep_limit_invalid" }
        // Keeps pools holding any unreleased reservation whose expiry is at or before now; expiry
        // 1000 with now 1000 counts. Returns at most limit ids, in map iteration order.
        pools.asSequence()
            .filter { (_, stored) ->
                stored.state.reservations.values.any { record ->
                    record.releaseOutcome == null &&
                        record.expiresAtAuthorityMillis <= nowAuthorityMillis
                }
            }
            .map { (poolId, _) -> poolId }
            .take(limit)
            .toList()
    }
}
