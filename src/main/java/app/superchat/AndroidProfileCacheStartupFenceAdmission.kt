/*
 * Admission verdicts the startup fence gate returns for a candidate fence.
 */
package app.superchat

enum class AndroidProfileCacheStartupFenceAdmission {
  Accepted,
  Replay,
  Stale,
}
