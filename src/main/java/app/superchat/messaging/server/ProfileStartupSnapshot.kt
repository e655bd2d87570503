/*
 * Accepted startup state of one profile: its binding digest, session and profile generations,
 * namespace handles, and purge and recovery barrier revisions. equals covers all six fields, which
 * lets ProfileStartupSnapshotPolicy.project accept only an exact match when generations are
 * unchanged.
 */
package app.superchat.messaging.server

class ProfileStartupSnapshot(
  internal val profileBindingDigestSha256: String,
  val sessionGeneration: Long,
  val profileGeneration: Long,
  val namespaces: ProfileStartupNamespaces,
  val purgeBarrierRevision: Long,
  val recoveryBarrierRevision: Long,
) {
  override fun equals(other: Any?): Boolean = other is ProfileStartupSnapshot &&
      profileBindingDigestSha256 == other.profileBindingDigestSha256 &&
      sessionGeneration == other.sessionGeneration &&
      profileGeneration == other.profileGeneration && namespaces == other.namespaces &&
      purgeBarrierRevision == other.purgeBarrierRevision &&
      recoveryBarrierRevision == other.recoveryBarrierRevision

  /**
   * Folds the same six fields with multiplier 31, so equal snapshots hash alike.
   */
  override fun hashCode(): Int = ((((profileBindingDigestSha256.hashCode() * 31 +
      sessionGeneration.hashCode()) * 31 + profileGeneration.hashCode()) * 31 +
      namespaces.hashCode()) * 31 + purgeBarrierRevision.hashCode()) * 31 +
      recoveryBarrierRevision.hashCode()

  override fun toString(): String = "ProfileStartupSnapshot(REDACTED)"
}
