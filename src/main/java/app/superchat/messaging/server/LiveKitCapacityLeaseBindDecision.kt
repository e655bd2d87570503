/*
 * Result of a lease bind attempt: Ready gives the handle and a replayed flag, Denied names a
 * reason, and Disabled carries no data.
 */
package app.superchat.messaging.server

public sealed interface LiveKitCapacityLeaseBindDecision {
  public class Ready(
    public val handle: LiveKitCapacityLeaseBindingHandle,
    public val replayed: Boolean,
  ) : LiveKitCapacityLeaseBindDecision

  public data object Disabled : LiveKitCapacityLeaseBindDecision

  public class Denied(public val reason: LiveKitCapacityLeaseBindDenyReason) :
    LiveKitCapacityLeaseBindDecision
}
