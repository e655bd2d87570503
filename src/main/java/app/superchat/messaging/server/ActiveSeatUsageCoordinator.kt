package app.superchat.messaging.server

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

public class ActiveSeatUsageCoordinator(
  config: ActiveSeatUsageCoordinatorConfig,
  private val runner: ActiveSeatUsageCollectionRunner,
) {
  private val enabled = config.enabled
  private val admittedTenantIds = config.tenantIds.toSet()
  private val maximumBucketSeconds = config.maximumBucketSeconds
  private val mutex = Mutex()
  private val inFlight = LinkedHashSet<ActiveSeatUsageRunKey>()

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
    // The bucket must start at or after zero, be non-empty and within the maximum length, and
    // contain the observation time. For example, 3600..7200 accepts observations from 3600 to
    // 7199.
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
      bucketStartEpochSeconds = bucketStartEpochSeconds,
      bucketEndEpochSeconds = bucketEndEpochSeconds,
    )
    val accepted = mutex.withLock {
      // Tenant-local snapshots must not run concurrently across overlapping
      // buckets.
      if (inFlight.any(key::overlaps)) false else inFlight.add(key)
    }
    // Returning before the try keeps a rejected call from removing the key held by the running
    // one.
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
      // Rethrown so cancellation propagates instead of being reported as FAILED.
      throw e
    } catch (_: Exception) {
      ActiveSeatUsageRunOutcome.FAILED
    } finally {
      // NonCancellable ensures the key is released even after cancellation; otherwise later
      // overlapping buckets stay ALREADY_RUNNING.
      withContext(NonCancellable) {
        mutex.withLock { inFlight.remove(key) }
      }
    }
  }
}
