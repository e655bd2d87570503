/*
 * The result of renewing a lease. Ready returns the lease plus a replayed flag, Denied gives a
 * reason, and Disabled carries nothing.
 */
package app.superchat.messaging.server

public sealed interface LiveKitCapacityRenewDecision {
  public class Ready(public val lease: LiveKitCapacityLease, public val replayed: Boolean) :
    LiveKitCapacityRenewDecision
  public class Denied(public val reason: LiveKitCapacityRenewDenyReason) :
    LiveKitCapacityRenewDecision
  public data object Disabled : LiveKitCapacityRenewDecision
}
