package app.superchat.messaging.server

/**
 * Optional operation sink. Implementations must be synchronous, bounded, non-throwing and must not
 * enqueue or emit LiveKit RPCs.
 */
public fun interface LiveKitCapacityOperationalRecorder {
  /**
   * Because this is a fun interface, a lambda can act as the recorder.
   */
  public fun record(event: LiveKitCapacityOperationEvent)
}
