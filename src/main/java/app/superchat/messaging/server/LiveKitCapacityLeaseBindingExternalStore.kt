/*
 * Suspending access to binding rows keyed by participant digest. read yields a record and a
 * version token together or neither; compareAndSet takes the expected token and answers Applied
 * with the next token, or Conflict.
 */
package app.superchat.messaging.server

/** External store of participant lease bindings, updated by compare-and-set. */
public interface LiveKitCapacityLeaseBindingExternalStore {
  public suspend fun read(
    participantBindingDigest: LiveKitCapacityParticipantBindingDigest,
  ): LiveKitCapacityExternalBindingRead

  public suspend fun authoritativeNowMillis(): Long

  public suspend fun compareAndSet(
    participantBindingDigest: LiveKitCapacityParticipantBindingDigest,
    expectedVersionToken: LiveKitCapacityExternalStoreVersionToken,
    replacement: LiveKitCapacityExternalBindingRecord,
  ): LiveKitCapacityExternalBindingCompareAndSetResult
}
