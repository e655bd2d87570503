/*
 * Unchecked input to ProfileStartupSnapshotPolicy.project with the same six fields as
 * ProfileStartupSnapshot, copied only after every check passes.
 */
package app.superchat.messaging.server

class ProfileStartupSnapshotEvidence(
  internal val profileBindingDigestSha256: String,
  val sessionGeneration: Long,
  val profileGeneration: Long,
  val namespaces: ProfileStartupNamespaces,
  val purgeBarrierRevision: Long,
  val recoveryBarrierRevision: Long,
) {
  override fun toString(): String = "ProfileStartupSnapshotEvidence(REDACTED)"
}
