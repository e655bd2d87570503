/*
 * Wraps the store's positive version number for compare-and-set; only fromStoreVersion creates
 * tokens, rejecting zero or negative values, and toString never prints the number.
 */
package app.superchat.messaging.server

/** Opaque compare token; `toString` does not reveal the store version. */
public class LiveKitCapacityExternalStoreVersionToken private constructor(private val value: Long) {
  public fun storeVersion(): Long = value

  override fun toString(): String = "LiveKitCapacityExternalStoreVersionToken"

  /**
   * Module-internal equality check against a raw store version.
   */
  internal fun matches(candidate: Long): Boolean = value == candidate

  public companion object {
    public fun fromStoreVersion(value: Long): LiveKitCapacityExternalStoreVersionToken {
      require(value > 0) { "livekit_capacity_external_store_version_invalid" }
      return LiveKitCapacityExternalStoreVersionToken(value)
    }
  }
}
