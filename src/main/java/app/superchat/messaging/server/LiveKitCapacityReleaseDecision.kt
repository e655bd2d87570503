/*
 * The result of releasing a lease, shaped exactly like the reconcile result. Released reports
 * deltas, counts afterwards, the occupancy revision and whether it was a replay. Failures carry no
 * data.
 */
package app.superchat.messaging.server

public sealed interface LiveKitCapacityReleaseDecision {
  public class Released(
    public val participantDelta: Int,
    public val publisherDelta: Int,
    public val participantCountAfter: Int,
    public val publisherCountAfter: Int,
    public val occupancyRevision: Long,
    public val replayed: Boolean,
  ) : LiveKitCapacityReleaseDecision
  public data object UnknownLease : LiveKitCapacityReleaseDecision
  public data object StaleLease : LiveKitCapacityReleaseDecision
  public data object StateConflict : LiveKitCapacityReleaseDecision
  public data object Disabled : LiveKitCapacityReleaseDecision
}
