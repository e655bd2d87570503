/*
 * Runs the profile cache startup once per admitted request, recording each result so outcome() can
 * report the latest. A run passes, in order, the config switch, a non-waiting mutex that rejects
 * overlapping runs, a size and generation bounds check, and the fence gate. Only then does it hand
 * the container, namespaces and barriers to the lifecycle and map its result. Every exit path goes
 * through record, which writes lastOutcome under stateLock.
 */
package app.superchat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex

internal class AndroidProfileCacheStartupOwner(
  private val lifecycle: AndroidProfileCacheLifecycleExecution,
  private val config: AndroidProfileCacheStartupOwnerConfig = AndroidProfileCacheStartupOwnerConfig(),
) : AndroidProfileCacheStartupExecution {
  /**
   * Only tried, never awaited, so a second concurrent run returns OverlapDenied instead of
   * queuing.
   */
  private val execution = Mutex()
  private val fenceGate = AndroidProfileCacheStartupFenceGate()
  private val stateLock = Any()
  private var lastOutcome = AndroidProfileCacheStartupOutcome.Disabled

  fun outcome(): AndroidProfileCacheStartupOutcome = synchronized(stateLock) { lastOutcome }

  override suspend fun run(
    request: AndroidProfileCacheStartupRequest,
  ): AndroidProfileCacheStartupOutcome {
    if (!config.enabled) return record(AndroidProfileCacheStartupOutcome.Disabled)
    // Returned before the try block, so the finally unlock only runs when this call holds the
    // lock.
    if (!execution.tryLock()) return record(AndroidProfileCacheStartupOutcome.OverlapDenied)
    try {
      if (!request.isBounded()) {
        return record(AndroidProfileCacheStartupOutcome.Denied)
      }
      // The gate stores an accepted fence before the lifecycle runs, so if the lifecycle then
      // throws, retrying the same fence yields ReplayDenied.
      when (fenceGate.capture(request.fence)) {
        AndroidProfileCacheStartupFenceAdmission.Replay -> {
          return record(AndroidProfileCacheStartupOutcome.ReplayDenied)
        }
        AndroidProfileCacheStartupFenceAdmission.Stale -> {
          return record(AndroidProfileCacheStartupOutcome.StaleFence)
        }
        AndroidProfileCacheStartupFenceAdmission.Accepted -> Unit
      }
      return record(
        lifecycle.run(
          AndroidProfileCacheLifecycleRequest(
            container = request.container,
            authoritativeNamespaces = request.authoritativeNamespaces,
            authoritativeBarriers = request.authoritativeBarriers,
          ),
        ).toStartupOutcome(),
      )
    } catch (exception: CancellationException) {
      record(AndroidProfileCacheStartupOutcome.Cancelled)
      // Recorded then rethrown so the caller's coroutine still sees the cancellation.
      throw exception
    } catch (_: Exception) {
      return record(AndroidProfileCacheStartupOutcome.Denied)
    } finally {
      execution.unlock()
    }
  }

  private fun record(outcome: AndroidProfileCacheStartupOutcome): AndroidProfileCacheStartupOutcome {
    return synchronized(stateLock) {
      lastOutcome = outcome
      outcome
    }
  }

  private fun AndroidProfileCacheStartupRequest.isBounded(): Boolean {
    // Generations must be positive: a fence with sessionGeneration 0 is Denied, as are 129
    // namespaces or 17 barriers.
    return fence.sessionGeneration > 0L &&
      fence.profileGeneration > 0L &&
      authoritativeNamespaces.size <= MaximumAuthoritativeNamespaces &&
      authoritativeBarriers.size <= MaximumAuthoritativeBarriers
  }

  private fun AndroidProfileCacheLifecycleResult.toStartupOutcome(): AndroidProfileCacheStartupOutcome {
    return when (this) {
      AndroidProfileCacheLifecycleResult.Disabled -> AndroidProfileCacheStartupOutcome.Disabled
      AndroidProfileCacheLifecycleResult.Denied -> AndroidProfileCacheStartupOutcome.Denied
      is AndroidProfileCacheLifecycleResult.Ready -> AndroidProfileCacheStartupOutcome.Ready
      is AndroidProfileCacheLifecycleResult.PurgeProgress -> AndroidProfileCacheStartupOutcome.PurgeProgress
      AndroidProfileCacheLifecycleResult.PurgeComplete -> AndroidProfileCacheStartupOutcome.PurgeComplete
    }
  }

  private companion object {
    const val MaximumAuthoritativeNamespaces = 128
    const val MaximumAuthoritativeBarriers = 16
  }
}
