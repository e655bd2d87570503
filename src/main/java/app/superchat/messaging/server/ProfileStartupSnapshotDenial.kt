/*
 * Reasons ProfileStartupSnapshotPolicy.project returns when it rejects evidence; each value is
 * used there.
 */
package app.superchat.messaging.server

enum class ProfileStartupSnapshotDenial {
  AUTHORITY_MISSING,
  CONTEXT_MISMATCH,
  BINDING_MISMATCH,
  GENERATION_INVALID,
  NAMESPACE_INVALID,
  BARRIER_INVALID,
  PREVIOUS_BINDING_MISMATCH,
  STALE,
  REPLAY_MISMATCH,
}
