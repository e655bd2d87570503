/*
 * Turns each LiveKit capacity decision (reserve, renew, release, reconcile, sweep) into an
 * OperationClassification made of an outcome and, for failures, a reason. Every `when` here is an
 * expression over a sealed type or enum, so it must be exhaustive: a new decision subtype or deny
 * reason will not compile until it is mapped here. The private helpers at the bottom hold the
 * shared shapes. Disabled, ready and completed pass only an outcome. Each lease-failure helper
 * uses one name for both outcome and reason.
 */
package app.superchat.messaging.server

/**
 * A reserve denial always has outcome DENIED. Each deny reason maps one-to-one to the operation
 * reason of the same name, so LEASE_EXPIRED becomes reason LEASE_EXPIRED.
 */
internal fun LiveKitCapacityReserveDecision.classification(): OperationClassification =
  when (this) {
    LiveKitCapacityReserveDecision.Disabled -> disabled()
    is LiveKitCapacityReserveDecision.Ready -> ready()
    is LiveKitCapacityReserveDecision.Denied ->
      OperationClassification(
        outcome = LiveKitCapacityOperationOutcome.DENIED,
        reason = when (reason) {
          LiveKitCapacityReservationDenyReason.NON_LIVEKIT_POOL_SELECTION ->
            LiveKitCapacityOperationReason.NON_LIVEKIT_POOL_SELECTION
          LiveKitCapacityReservationDenyReason.AUTHORITY_SCOPE_MISMATCH ->
            LiveKitCapacityOperationReason.AUTHORITY_SCOPE_MISMATCH
          LiveKitCapacityReservationDenyReason.POOL_BINDING_MISMATCH ->
            LiveKitCapacityOperationReason.POOL_BINDING_MISMATCH
          LiveKitCapacityReservationDenyReason.IDEMPOTENCY_CONFLICT ->
            LiveKitCapacityOperationReason.IDEMPOTENCY_CONFLICT
          LiveKitCapacityReservationDenyReason.STALE_ADMISSION ->
            LiveKitCapacityOperationReason.STALE_ADMISSION
          LiveKitCapacityReservationDenyReason.LEASE_EXPIRED ->
            LiveKitCapacityOperationReason.LEASE_EXPIRED
          LiveKitCapacityReservationDenyReason.LEASE_CLOSED ->
            LiveKitCapacityOperationReason.LEASE_CLOSED
          LiveKitCapacityReservationDenyReason.STATE_CONFLICT ->
            LiveKitCapacityOperationReason.STATE_CONFLICT
        },
      )
  }

/**
 * Renew denials follow the same DENIED pattern. EXPIRED_LEASE here stays a separate reason from
 * the reserve path's LEASE_EXPIRED, so the two cannot be told apart only by wording.
 */
internal fun LiveKitCapacityRenewDecision.classification(): OperationClassification =
  when (this) {
    LiveKitCapacityRenewDecision.Disabled -> disabled()
    is LiveKitCapacityRenewDecision.Ready -> ready()
    is LiveKitCapacityRenewDecision.Denied ->
      OperationClassification(
        outcome = LiveKitCapacityOperationOutcome.DENIED,
        reason = when (reason) {
          LiveKitCapacityRenewDenyReason.UNKNOWN_LEASE ->
            LiveKitCapacityOperationReason.UNKNOWN_LEASE
          LiveKitCapacityRenewDenyReason.STALE_LEASE ->
            LiveKitCapacityOperationReason.STALE_LEASE
          LiveKitCapacityRenewDenyReason.EXPIRED_LEASE ->
            LiveKitCapacityOperationReason.EXPIRED_LEASE
          LiveKitCapacityRenewDenyReason.STATE_CONFLICT ->
            LiveKitCapacityOperationReason.STATE_CONFLICT
        },
      )
  }

/**
 * Release has no Denied wrapper. Each failure is its own object, so the failure kind becomes the
 * outcome itself instead of a reason under DENIED.
 */
internal fun LiveKitCapacityReleaseDecision.classification(): OperationClassification =
  when (this) {
    LiveKitCapacityReleaseDecision.Disabled -> disabled()
    LiveKitCapacityReleaseDecision.UnknownLease -> unknownLease()
    LiveKitCapacityReleaseDecision.StaleLease -> staleLease()
    LiveKitCapacityReleaseDecision.StateConflict -> stateConflict()
    is LiveKitCapacityReleaseDecision.Released -> completed()
  }

/**
 * Reconcile mirrors release case for case, so the same kind of failure gives the same
 * classification in both.
 */
internal fun LiveKitCapacityReconcileDecision.classification(): OperationClassification =
  when (this) {
    LiveKitCapacityReconcileDecision.Disabled -> disabled()
    LiveKitCapacityReconcileDecision.UnknownLease -> unknownLease()
    LiveKitCapacityReconcileDecision.StaleLease -> staleLease()
    LiveKitCapacityReconcileDecision.StateConflict -> stateConflict()
    is LiveKitCapacityReconcileDecision.Reconciled -> completed()
  }

/**
 * A sweep is either disabled or completed; no failure outcome can come out of it.
 */
internal fun LiveKitCapacitySweepDecision.classification(): OperationClassification =
  when (this) {
    LiveKitCapacitySweepDecision.Disabled -> disabled()
    is LiveKitCapacitySweepDecision.Completed -> completed()
  }

/**
 * These are outcome-only classifications for results that are not failures, so no reason is given.
 */
private fun disabled(): OperationClassification =
  OperationClassification(LiveKitCapacityOperationOutcome.DISABLED)

private fun ready(): OperationClassification =
  OperationClassification(LiveKitCapacityOperationOutcome.READY)

private fun completed(): OperationClassification =
  OperationClassification(LiveKitCapacityOperationOutcome.COMPLETED)

/**
 * Lease-failure helpers repeat the failure kind as both outcome and reason, so a consumer reading
 * either field sees it.
 */
private fun unknownLease(): OperationClassification =
  OperationClassification(
    outcome = LiveKitCapacityOperationOutcome.UNKNOWN_LEASE,
    reason = LiveKitCapacityOperationReason.UNKNOWN_LEASE,
  )

private fun staleLease(): OperationClassification =
  OperationClassification(
    outcome = LiveKitCapacityOperationOutcome.STALE_LEASE,
    reason = LiveKitCapacityOperationReason.STALE_LEASE,
  )

private fun stateConflict(): OperationClassification =
  OperationClassification(
    outcome = LiveKitCapacityOperationOutcome.STATE_CONFLICT,
    reason = LiveKitCapacityOperationReason.STATE_CONFLICT,
  )
