/*
 * The result of reconciling a lease. Reconciled carries participant and publisher deltas, the
 * counts afterwards, the occupancy revision and a replayed flag. The singleton objects carry no
 * data.
 */
package app.superchat.messaging.server

public sealed interface LiveKitCapacityReconcileDecision {
  public class Reconciled(
    public val participantDelta: Int,
    public val publisherDelta: Int,
    public val participantCountAfter: Int,
    public val publisherCountAfter: Int,
    public val occupancyRevision: Long,
    public val replayed: Boolean,
  ) : LiveKitCapacityReconcileDecision
  public data object UnknownLease : LiveKitCapacityReconcileDecision
  public data object StaleLease : LiveKitCapacityReconcileDecision
  public data object StateConflict : LiveKitCapacityReconcileDecision
  public data object Disabled : LiveKitCapacityReconcileDecision
}
