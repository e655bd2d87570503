/*
 * Reports a granted reservation's deltas, resulting counts, revisions and expiry; only module code
 * can construct it or read its key and binding.
 */
package app.superchat.messaging.server

/** Lease result of a capacity reservation. */
public class LiveKitCapacityLease
internal constructor(
  internal val key: LiveKitCapacityReservationKey,
  internal val binding: LiveKitCapacityBinding,
  public val participantDelta: Int,
  public val publisherDelta: Int,
  public val participantCountAfter: Int,
  public val publisherCountAfter: Int,
  public val occupancyRevision: Long,
  public val leaseRevision: Long,
  public val expiresAtAuthorityMillis: Long,
)
