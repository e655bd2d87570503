/*
 * Wraps another LiveKitCapacityReservationCoordinator so that each of its five operations is
 * forwarded unchanged and then reported to a recorder as a single event. Every override passes its
 * delegate call and a classifier to observe, which runs the call, turns the result into an outcome
 * and reason, records them, and returns the original result. A thrown exception is recorded as
 * FAILED with DELEGATE_FAILURE and then rethrown, so callers get the same results and errors as
 * from the delegate alone. The default recorder does nothing with events.
 */
package app.superchat.messaging.server

class ObservedLiveKitCapacityReservationCoordinator(
    private val delegate: LiveKitCapacityReservationCoordinator,
    private val recorder: LiveKitCapacityOperationalRecorder = LiveKitCapacityOperationalRecorder {},
) : LiveKitCapacityReservationCoordinator {
    override suspend fun reserve(
        pool: ProfileCapacityPoolSelectionDecision.Ready,
        admission: LiveKitCapacityAdmissionDecision.Ready,
        key: LiveKitCapacityReservationKey,
    ): LiveKitCapacityReserveDecision =
        observe(LiveKitCapacityOperation.RESERVE, { delegate.reserve(pool = pool, admission = admission, key = key) }) { result ->
            result.classification()
        }

    override suspend fun renew(lease: LiveKitCapacityLease): LiveKitCapacityRenewDecision =
        observe(LiveKitCapacityOperation.RENEW, { delegate.renew(lease) }) { result ->
            result.classification()
        }

    override suspend fun release(lease: LiveKitCapacityLease): LiveKitCapacityReleaseDecision =
        observe(LiveKitCapacityOperation.RELEASE, { delegate.release(lease) }) { result ->
            result.classification()
        }

    override suspend fun reconcile(lease: LiveKitCapacityLease): LiveKitCapacityReconcileDecision =
        observe(LiveKitCapacityOperation.RECONCILE, { delegate.reconcile(lease) }) { result ->
            result.classification()
        }

    override suspend fun sweepExpired(): LiveKitCapacitySweepDecision =
        observe(LiveKitCapacityOperation.SWEEP, { delegate.sweepExpired() }) { result ->
            result.classification()
        }

    private suspend fun <T> observe(
        operation: LiveKitCapacityOperation,
        call: suspend () -> T,
        classify: (T) -> OperationClassification,
    ): T {
        // Catching Throwable also catches the CancellationException of a cancelled coroutine, so a
        // cancellation is recorded as a delegate failure before it propagates.
        val result = try {
            call()
        } catch (error: Throwable) {
            recordSafely(
                LiveKitCapacityOperationEvent(
                    operation = operation,
                    outcome = LiveKitCapacityOperationOutcome.FAILED,
                    reason = LiveKitCapacityOperationReason.DELEGATE_FAILURE,
                ),
            )
            throw error
        }
        // The classifier runs only after a successful call; if it throws, no event is recorded and
        // its exception reaches the caller.
        val classification = classify(result)
        recordSafely(
            LiveKitCapacityOperationEvent(
                operation = operation,
                outcome = classification.outcome,
                reason = classification.reason,
            ),
        )
        return result
    }

    // Recorder failures must never affect the delegated operation.
    private fun recordSafely(event: LiveKitCapacityOperationEvent) {
        try {
            recorder.record(event)
        } catch (_: Throwable) {
            Unit
        }
    }
}
