/*
 * Result of decoding a stored payload: Ready carries a record that passed every record invariant,
 * and Denied carries the reason.
 */
package app.superchat.messaging.server

/** Outcome of decoding a persisted binding payload. */
public sealed interface LiveKitCapacityExternalBindingDecodeDecision {
  public class Ready(public val record: LiveKitCapacityExternalBindingRecord) :
    LiveKitCapacityExternalBindingDecodeDecision

  public class Denied(public val reason: LiveKitCapacityExternalBindingDecodeDenyReason) :
    LiveKitCapacityExternalBindingDecodeDecision
}
