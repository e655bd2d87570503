/*
 * Outcome of the session provider: Disabled, Denied with a reason, or Ready carrying the snapshot
 * DTO and resume evidence.
 */
package app.superchat.messaging.server

import app.superchat.messaging.MessagingProfileStartupSnapshotDto

sealed interface ProfileStartupSessionProviderDecision {
  data object Disabled : ProfileStartupSessionProviderDecision

  data class Denied(val reason: ProfileStartupSessionProviderDenial) :
      ProfileStartupSessionProviderDecision

  /**
   * Ready is a plain class, so equality is by identity.
   */
  class Ready(
    val snapshot: MessagingProfileStartupSnapshotDto,
    val resumeEvidence: ProfileStartupStateResumeEvidence,
  ) : ProfileStartupSessionProviderDecision {
    override fun toString(): String = "ProfileStartupSessionProviderDecision.Ready(REDACTED)"
  }
}
