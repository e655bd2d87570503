/*
 * Defines the LiveKit capacity lease lifecycle: reserve turns ready pool and admission decisions
 * and a parsed key into a lease, which is later renewed, reconciled or released; each step returns
 * its own decision type.
 */
package app.superchat.messaging.server

interface LiveKitCapacityReservationCoordinator {
    suspend fun reserve(
        pool: ProfileCapacityPoolSelectionDecision.Ready,
        admission: LiveKitCapacityAdmissionDecision.Ready,
        key: LiveKitCapacityReservationKey,
    ): LiveKitCapacityReserveDecision

    suspend fun renew(lease: LiveKitCapacityLease): LiveKitCapacityRenewDecision

    suspend fun reconcile(
        lease: LiveKitCapacityLease,
    ): LiveKitCapacityReconcileDecision

    suspend fun release(lease: LiveKitCapacityLease): LiveKitCapacityReleaseDecision

    suspend fun sweepExpired(): LiveKitCapacitySweepDecision
}
