/*
 * Result of ProfileStartupSnapshotPolicy.project: Disabled, Ready with the snapshot to keep, or
 * Denied with a reason; Ready's toString hides the snapshot.
 */
package app.superchat.messaging.server

sealed interface ProfileStartupSnapshotDecision {
  data object Disabled : ProfileStartupSnapshotDecision

  class Ready(val snapshot: ProfileStartupSnapshot) : ProfileStartupSnapshotDecision {
    override fun toString(): String = "ProfileStartupSnapshotDecision.Ready(REDACTED)"
  }

  data class Denied(val reason: ProfileStartupSnapshotDenial) : ProfileStartupSnapshotDecision
}
