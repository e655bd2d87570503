package app.superchat.messaging.server

/** External read/CAS state; the opaque store version remains outside the digest-named row. */
public class LiveKitCapacityExternalBindingRead(
  public val record: LiveKitCapacityExternalBindingRecord?,
  public val versionToken: LiveKitCapacityExternalStoreVersionToken?,
) {
  init {
    // Both are null when there is no row. Otherwise both are present, so every read record has a
    // version to compare against.
    require((record == null) == (versionToken == null)) {
      "livekit_capacity_external_read_version_mismatch"
    }
  }
}
