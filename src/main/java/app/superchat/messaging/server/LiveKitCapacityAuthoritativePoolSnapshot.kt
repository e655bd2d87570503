/*
 * Holds a pool's shared state as read at an authority time; state and version token must both be
 * present or both be null, and toString hides both.
 */
package app.superchat.messaging.server

class LiveKitCapacityAuthoritativePoolSnapshot(
  val nowAuthorityMillis: Long,
  val state: LiveKitCapacitySharedPoolState?,
  val versionToken: LiveKitCapacityStateVersionToken?,
) {
  init {
    require(nowAuthorityMillis > 0) { "livekit_capacity_snapshot_time_invalid" }
    require((state == null) == (versionToken == null)) {
      "livekit_capacity_snapshot_version_mismatch"
    }
  }

  override fun toString(): String = "LiveKitCapacityAuthoritativePoolSnapshot(REDACTED)"
}
