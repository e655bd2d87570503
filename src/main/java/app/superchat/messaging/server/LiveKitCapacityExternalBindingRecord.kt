/*
 * Holds one participant's lease binding as stored in the external compare-and-set row. The
 * constructor enforces every invariant, so any instance, including one rebuilt by the codec, has
 * positive revisions, a bounded lifetime and a terminal revision consistent with its state.
 * Equality is by value, and toString hides all fields.
 */
package app.superchat.messaging.server

/** CAS row material; `toString` is intentionally redacted and payloads must not be logged. */
public class LiveKitCapacityExternalBindingRecord(
  public val participantBindingDigest: LiveKitCapacityParticipantBindingDigest,
  public val reservationDigest: LiveKitCapacityReservationDigest,
  public val leaseRevision: Long,
  public val boundAtAuthorityMillis: Long,
  public val expiresAtAuthorityMillis: Long,
  public val recordRevision: Long,
  public val state: LiveKitCapacityExternalBindingState,
  public val terminalFromRecordRevision: Long? = null,
) {
  init {
    require(leaseRevision > 0) { "livekit_capacity_external_lease_revision_invalid" }
    require(boundAtAuthorityMillis >= 0) { "livekit_capacity_external_bound_time_invalid" }
    require(expiresAtAuthorityMillis > boundAtAuthorityMillis) {
      "livekit_capacity_external_expiry_invalid"
    }
    val ttl = expiresAtAuthorityMillis - boundAtAuthorityMillis
    // Adding one to the upper end of the until range makes both ends inclusive: with bound 10_000,
    // an expiry of 11_000 or 310_000 passes, and 310_001 fails.
    require(ttl in ExternalBindingMinimumTtlMillis until ExternalBindingMaximumTtlMillis + 1) {
      "livekit_capacity_external_ttl_invalid"
    }
    require(recordRevision > 0) { "livekit_capacity_external_record_revision_invalid" }
    when (state) {
      LiveKitCapacityExternalBindingState.ACTIVE ->
        require(terminalFromRecordRevision == null) {
          "livekit_capacity_external_active_terminal_revision_forbidden"
        }
      // The terminal revision must come before the current one: at recordRevision 5 it may be 1 to
      // 4, and at recordRevision 1 no value passes.
      LiveKitCapacityExternalBindingState.TERMINATED ->
        require(
          terminalFromRecordRevision != null &&
            terminalFromRecordRevision in 1..(recordRevision - 1)
        ) {
          "livekit_capacity_external_terminal_revision_invalid"
        }
    }
  }

  override fun equals(other: Any?): Boolean =
    other is LiveKitCapacityExternalBindingRecord &&
      participantBindingDigest == other.participantBindingDigest &&
      reservationDigest == other.reservationDigest &&
      leaseRevision == other.leaseRevision &&
      boundAtAuthorityMillis == other.boundAtAuthorityMillis &&
      expiresAtAuthorityMillis == other.expiresAtAuthorityMillis &&
      recordRevision == other.recordRevision &&
      state == other.state &&
      terminalFromRecordRevision == other.terminalFromRecordRevision

  /**
   * Hashing only recordRevision stays consistent with equals, since equal records share it.
   */
  override fun hashCode(): Int = recordRevision.hashCode()

  override fun toString(): String = "LiveKitCapacityExternalBindingRecord(REDACTED)"
}
