/*
 * Runs one active-seat usage collection for a tenant's time bucket, after checking that the
 * feature is on, the tenant is admitted and the bucket bounds are valid. An accepted request
 * records its run key in a mutex-guarded set shared by every call on the instance, and a request
 * whose key overlaps one already in flight is refused. The runner's collection outcome is then
 * mapped to a run outcome, and the key is released in every case.
 */
package app.superchat.messaging.server

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ActiveSeatUsageCoordinator(
  config: ActiveSeatUsageCoordinatorConfig,
  private val runner: ActiveSeatUsageCollectionRunner,
) {
  private val enabled = config.enabled
  private val admittedTenantIds = config.tenantIds.toSet()
  private val maximumBucketSeconds = config.maximumBucketSeconds
  private val mutex = Mutex()
  private val inFlight = LinkedHashSet<ActiveSeatUsageRunKey>()

  /**
   * Builds the runner from a collector given the same enabled flag and tenant ids, so both layers
   * are gated by one configuration.
   */
  public constructor(
    config: ActiveSeatUsageCoordinatorConfig = ActiveSeatUsageCoordinatorConfig(),
    repository: UsageLedgerRepository,
  ) : this(
    config = config,
    runner = ActiveSeatUsageCollector(
      config = ActiveSeatUsageCollectorConfig(
        enabled = config.enabled,
        tenantIds = config.tenantIds,
      ),
      repository = repository,
    ).let { collector ->
      ActiveSeatUsageCollectionRunner(collector::collect)
    },
  )

  public suspend fun runOnce(
    catalog: PrincipalCatalogSnapshot,
    selection: ProfileCapacityPoolSelection,
    bucketStartEpochSeconds: Long,
    bucketEndEpochSeconds: Long,
    observedAtEpochSeconds: Long,
  ): ActiveSeatUsageRunOutcome {
    if (!enabled) return ActiveSeatUsageRunOutcome.DISABLED
    val tenantId = selection.scope.tenantId
    if (tenantId !in admittedTenantIds) return ActiveSeatUsageRunOutcome.OUTSIDE_COHORT
    // The bucket is half-open: for start 0 and end 3600, an observation at 3599 passes but one at
    // 3600 is denied, as is any span longer than maximumBucketSeconds.
    if (
      selection.resource != CapacityPoolResource.API ||
      bucketStartEpochSeconds < 0L ||
      bucketEndEpochSeconds <= bucketStartEpochSeconds ||
      bucketEndEpochSeconds - bucketStartEpochSeconds > maximumBucketSeconds ||
      bucketStartEpochSeconds > observedAtEpochSeconds ||
      observedAtEpochSeconds >= bucketEndEpochSeconds
    ) {
      return ActiveSeatUsageRunOutcome.REQUEST_DENIED
    }
    val key = ActiveSeatUsageRunKey(
      tenantId = tenantId,
      start = bucketStartEpochSeconds,
      end = bucketEndEpochSeconds,
    )
    // The check and the add happen under one lock, so two callers cannot both pass the overlap
    // test.
    val accepted = mutex.withLock {
      // Tenant-local snapshots must not run concurrently across overlapping
      // buckets.
      if (inFlight.any(key::overlaps)) false else inFlight.add(key)
    }
    if (!accepted) return ActiveSeatUsageRunOutcome.ALREADY_RUNNING
    return try {
      runner.collect(
        catalog,
        selection,
        bucketStartEpochSeconds,
        bucketEndEpochSeconds,
        observedAtEpochSeconds,
      ).toRunOutcome()
    } catch (e: CancellationException) {
      // Cancellation is rethrown rather than reported as FAILED, so the caller's coroutine still
      // stops.
      throw e
    } catch (_: Exception) {
      ActiveSeatUsageRunOutcome.FAILED
    } finally {
      // NonCancellable lets the lock and the removal run even after cancellation. Without it, a
      // leaked key would refuse every later overlapping run.
      withContext(NonCancellable) {
        mutex.withLock { inFlight.remove(key) }
      }
    }
  }
}

/**
 * This is 86,400 seconds, one day. The hard cap below is 2,678,400 seconds, 31 days.
 */
internal const val DefaultMaximumActiveSeatBucketSeconds = 24L * 60L * 60L
internal const val MaximumActiveSeatBucketSeconds = 31L * 24L * 60L * 60L

/**
 * Maps each collection outcome to the run outcome of the same name.
 */
private fun ActiveSeatUsageCollectionOutcome.toRunOutcome(): ActiveSeatUsageRunOutcome = when (this) {
    ActiveSeatUsageCollectionOutcome.DISABLED -> ActiveSeatUsageRunOutcome.DISABLED
    ActiveSeatUsageCollectionOutcome.OUTSIDE_COHORT -> ActiveSeatUsageRunOutcome.OUTSIDE_COHORT
    ActiveSeatUsageCollectionOutcome.AUTHORITY_DENIED -> ActiveSeatUsageRunOutcome.AUTHORITY_DENIED
    ActiveSeatUsageCollectionOutcome.CATALOG_DENIED -> ActiveSeatUsageRunOutcome.CATALOG_DENIED
    ActiveSeatUsageCollectionOutcome.POLICY_DENIED -> ActiveSeatUsageRunOutcome.POLICY_DENIED
    ActiveSeatUsageCollectionOutcome.APPENDED -> ActiveSeatUsageRunOutcome.APPENDED
    ActiveSeatUsageCollectionOutcome.REPLAYED -> ActiveSeatUsageRunOutcome.REPLAYED
    ActiveSeatUsageCollectionOutcome.REPOSITORY_DENIED -> ActiveSeatUsageRunOutcome.REPOSITORY_DENIED
    ActiveSeatUsageCollectionOutcome.FAILED -> ActiveSeatUsageRunOutcome.FAILED
}
