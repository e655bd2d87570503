/*
 * Final result a startup run records, covering gate rejections and lifecycle results.
 */
package app.superchat

enum class AndroidProfileCacheStartupOutcome {
  Disabled,
  Denied,
  Ready,
  PurgeProgress,
  PurgeComplete,
  ReplayDenied,
  StaleFence,
  OverlapDenied,
  Cancelled,
}
