package app.superchat.messaging.server

/** Mismatch evidence whose string form shows only the mismatch kind. */
class ObjectStorageMismatch internal constructor(
    internal val keyFingerprintSha256: String,
    internal val kind: StoredObjectKind,
    val mismatch: ObjectStorageMismatchKind,
) {
    /**
     * Fingerprint and object kind stay out, so logs show only the mismatch kind.
     */
    override fun toString(): String = "ObjectStorageMismatch(mismatch=$mismatch)"
}
