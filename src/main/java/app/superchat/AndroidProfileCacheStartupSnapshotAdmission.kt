/*
 * Lets only one profile cache startup snapshot through at a time, and checks it before the startup
 * runs. admit turns away calls that are disabled, overlapping or out of bounds. It then asks the
 * fence gate to classify the snapshot token, and only an Accepted token builds a request for
 * startup.run. Every path stores its outcome through record, and outcome() reads that value under
 * the same lock from any thread.
 */
package app.superchat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex

internal class AndroidProfileCacheStartupSnapshotAdmission(
    private val startup: AndroidProfileCacheStartupExecution,
    private val config: AndroidProfileCacheStartupSnapshotAdmissionConfig = AndroidProfileCacheStartupSnapshotAdmissionConfig(),
) {
    /**
     * Taken with tryLock rather than lock, so a concurrent admit returns OverlapDenied at once
     * instead of suspending behind the running call.
     */
    private val admission = Mutex()
    private val fenceGate = AndroidProfileCacheStartupFenceGate()
    private val stateLock = Any()
    private var lastOutcome: AndroidProfileCacheStartupOutcome = AndroidProfileCacheStartupOutcome.Disabled

    fun outcome(): AndroidProfileCacheStartupOutcome = synchronized(stateLock) { lastOutcome }

    suspend fun admit(
        snapshot: AndroidProfileCacheAuthoritativeStartupSnapshot,
    ): AndroidProfileCacheStartupOutcome {
        if (!config.enabled) return record(AndroidProfileCacheStartupOutcome.Disabled)
        // This return sits before the try, so a failed tryLock never reaches the finally block and
        // never unlocks a mutex this call does not hold.
        if (!admission.tryLock()) return record(AndroidProfileCacheStartupOutcome.OverlapDenied)
        return try {
            if (!snapshot.isBounded()) return record(AndroidProfileCacheStartupOutcome.Denied)
            when (fenceGate.capture(snapshot.token)) {
                AndroidProfileCacheStartupFenceAdmission.Accepted -> {
                    val request = AndroidProfileCacheStartupRequest(
                        fence = snapshot.token,
                        container = snapshot.container,
                        authoritativeNamespaces = snapshot.authoritativeNamespaces,
                        authoritativeBarriers = snapshot.authoritativeBarriers,
                    )
                    record(startup.run(request))
                }

                AndroidProfileCacheStartupFenceAdmission.Replay -> {
                    record(AndroidProfileCacheStartupOutcome.ReplayDenied)
                }

                AndroidProfileCacheStartupFenceAdmission.Stale -> {
                    record(AndroidProfileCacheStartupOutcome.StaleFence)
                }
            }
        } catch (cause: CancellationException) {
            record(AndroidProfileCacheStartupOutcome.Cancelled)
            throw cause
        } catch (_: Exception) {
            record(AndroidProfileCacheStartupOutcome.Denied)
        } finally {
            admission.unlock()
        }
    }

    private fun record(value: AndroidProfileCacheStartupOutcome): AndroidProfileCacheStartupOutcome {
        synchronized(stateLock) { lastOutcome = value }
        return value
    }

    /**
     * Example: a token with sessionGeneration 0 fails this check, so admit returns Denied before
     * the fence gate ever sees the token.
     */
    private fun AndroidProfileCacheAuthoritativeStartupSnapshot.isBounded(): Boolean =
        token.sessionGeneration > 0L &&
            token.profileGeneration > 0L &&
            authoritativeNamespaces.size <= AndroidProfileCacheStartupBounds.MaximumAuthoritativeNamespaces &&
            authoritativeBarriers.size <= AndroidProfileCacheStartupBounds.MaximumAuthoritativeBarriers
}
