package app.superchat.messaging.server

/**
 * Raw inventory entry before validation.  [toString] leaves out the raw key
 * and digests.
 */
class S3CompatibleObjectInventorySourceObservation(
    val rawKey: String,
    val kind: StoredObjectKind,
    val objectVersionDigest: String,
    val bytes: Long,
    val digestState: StoredObjectDigestState,
    val contentSha256Base64Url: String?,
    val deleteMarker: Boolean,
) {
    /**
     * Only kind and the delete flag appear, so key, version, size and digests never reach the
     * string.
     */
    override fun toString(): String =
        "S3CompatibleObjectInventorySourceObservation(kind=$kind,deleteMarker=$deleteMarker)"
}
